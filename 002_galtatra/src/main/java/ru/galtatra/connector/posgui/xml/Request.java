/*
 * Reads a <request> XML stream into the PosGUIData owned by XMLCommon.
 */
package ru.galtatra.connector.posgui.xml;

import java.io.InputStream;

import ru.galtatra.connector.posgui.PosGUIData;

public class Request extends XMLCommon {	
	private static final String ROOT_NODE_NAME = "request";
	
	
	public Request() {
		super(ROOT_NODE_NAME);
	}
	
	public PosGUIData getData(InputStream inputStream) throws Exception {
		// The same posGUIData object is cleared and refilled on each call, so a result returned
		// earlier is overwritten by the next call.
		posGUIData.clear();
		XMLToData(inputStream, posGUIData, true);
				
		return posGUIData;		
	}
}
