/*
 * Shared base for the POS GUI XML messages. A subclass supplies the root element name, and each
 * instance owns one PosGUIData and one ByteArrayOutputStream that its methods fill. XMLToData
 * parses a stream whose root matches that name and copies the type, data, adata and timeout texts
 * into a given PosGUIData, retrying a stream that fails to parse once through an identity
 * Transformer. DataToXML goes the other way, writing type, data and adata from the owned
 * posGUIData into output under the same root name.
 */
package ru.galtatra.connector.posgui.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.connector.lib.xml.Xml;
import ru.galtatra.connector.posgui.PosGUIData;
import ru.galtatra.connector.utils.Utils;

public class XMLCommon {
	
	/**
	 * Created in the constructor and filled by subclasses such as Request, which clears it before
	 * each parse.
	 */
	protected PosGUIData posGUIData = null;
	
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TIMEOUT = "timeout";
	public static final String FIELD_ADATA = "adata";
	
	private String rootName = null;
	
	/**
	 * Target of DataToXML; this class never resets it.
	 */
	protected ByteArrayOutputStream output = null;
	
	public XMLCommon(String rootName) {
		// A null name falls back to root, and both parsing and writing use this name.
		this.rootName = rootName == null ? "root" : rootName;
		output = new ByteArrayOutputStream();
		posGUIData = new PosGUIData();
	}
	
	/**
	 * Returns false only when the parser cannot be configured and throwException is false. Null
	 * input or data, or a root with a different name, still returns true with nothing copied.
	 */
	public boolean XMLToData(InputStream input, PosGUIData data, boolean throwException) throws Exception {
		if (input != null && data != null) {
			try { 
		        DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
		        try {
		        	// external entities are not resolved
		        	factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        	factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (ParserConfigurationException ex) {
		        	// parser does not support these features
		        }
		        DocumentBuilder documentBuilder = factoryBuilder.newDocumentBuilder();
		        
				Document document = null;
				
				// On a parse or read error the stream is read a second time with
				// Utils.defaultCharset and converted by an identity Transformer into a fresh
				// document.
				try {
					document = documentBuilder.parse(input);
					
				} catch (SAXException | IOException e){//Если что-то не так с переданными данными, пробуем еще раз
					// reset() rewinds only a stream that supports mark and reset, such as a
					// ByteArrayInputStream; otherwise it throws IOException. That exception, like
					// any TransformerException from the transform, is not caught here and reaches
					// the caller whatever throwException is.
					input.reset();
					document = documentBuilder.newDocument();
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					try {
						// no external DTD access while re-reading the input
						transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
					} catch (IllegalArgumentException ex) {
						// attribute not supported by this implementation
					}
					Transformer transformer = transformerFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
					DOMResult domResult = new DOMResult(document);
				
					InputStreamReader in = new InputStreamReader(input, Utils.defaultCharset());
					StreamSource strSrc = new StreamSource(in);
					transformer.transform(strSrc, domResult);
				} 		
		
				Node root = document.getDocumentElement();
				
				// Only children of a root with the expected name are read.
				if (root.getNodeName().equals(rootName)) {
					NodeList fields = root.getChildNodes();
					
					for (int i = 0; i < fields.getLength(); ++i) {
						Node field = fields.item(i);
						
						// Each non-blank text child of a known element is trimmed and stored, so
						// the last one wins. For example, <data> A <!--c--> B </data> has text
						// children " A " and " B ", and setData receives A and then B, leaving B.
						if (field.getNodeName().equals(FIELD_TYPE) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); ++j) {
								Node node = field.getChildNodes().item(j);
								
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty())
									data.setType(node.getTextContent().trim());
							}
						} else if (field.getNodeName().equals(FIELD_DATA) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); ++j) {
								Node node = field.getChildNodes().item(j);
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty())
									data.setData(node.getTextContent().trim());
							}
						} else if (field.getNodeName().equals(FIELD_ADATA) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); ++j) {
								Node node = field.getChildNodes().item(j);
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty())
									data.setAdata(node.getTextContent().trim());
							}
						} else if (field.getNodeName().equals(FIELD_TIMEOUT) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); ++j) {
								Node node = field.getChildNodes().item(j);
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty())
									data.setTimeout(node.getTextContent().trim());
							}
						} else if(field.getTextContent() != null && field.getNodeType() == Node.ELEMENT_NODE){
							StringBuilder str = new StringBuilder("Unknown field ");
							str.append(field.getNodeName());
							str.append(" ");
							if (!field.getTextContent().trim().isEmpty())
								str.append(field.getTextContent().trim() + " ");
							
							if (field.getAttributes().getLength() > 0)
								str.append(field.getAttributes().item(0) + " ");
							
							Utils.e("Parser error: " + str.toString());
						}
					}
				}
	
			} catch (ParserConfigurationException e) {
				Utils.e("XML Parser error: " + e.getMessage());
				if (throwException)
					throw new Exception(e.getMessage(), e);
				// Reached only for ParserConfigurationException when throwException is false.
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Builds the document from posGUIData into output. Timeout is never written, and each of type,
	 * data and adata appears only when its getter returns non-null.
	 */
	protected void DataToXML() {
		if (posGUIData != null) {
			try {
				// grab the document builder factory
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
									
				// create the document builder
				DocumentBuilder db = dbf.newDocumentBuilder();
	
				// create an empty document
				Document document = db.newDocument();
	
				// create the root node
				Node root = document.createElement(rootName);
	
				Element node;
				String field;
				
				if ((field = posGUIData.getType()) != null) {//Формируется <type>{type}</type>
					node = document.createElement(FIELD_TYPE);
					node.setTextContent(field);
					root.appendChild(node);
				}
				 
				if ((field = posGUIData.getData()) != null) {//Формируется <data>{data}</data>
					node = document.createElement(FIELD_DATA);
					node.setTextContent(field);
					root.appendChild(node);
				} 
								
				if((field = posGUIData.getAdata()) != null){//Формируется <adata>{adata}</adata>
					node = document.createElement(FIELD_ADATA);
					node.setTextContent(field);
					root.appendChild(node);
				}				
				
				document.appendChild(root);

				Xml.writeDocument(document, output);
			} catch (ParserConfigurationException e) {
				// A parser setup failure is only logged, and output gets nothing from this call.
				Utils.e("Error create xml document: " + e.getMessage());
			}
		}
	}
		
}
