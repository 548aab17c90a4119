/*
 * Converts between SAParam fields and a small XML dialog through two static methods. saToXmlDialog
 * writes a <request> holding timeout, type, data and adata elements to a stream, and xmlToSA reads
 * a <response> and stores its type, data and adata texts back into SAParam. Each call builds its
 * own DOM parser, so calls share nothing but the element-name constants. Parser setup failures,
 * and in xmlToSA also parse and read failures, are logged through Utils.e and rethrown wrapped in
 * a plain Exception.
 */
package ru.galtatra.connector.posgui.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.connector.lib.SAParam;
import ru.galtatra.connector.lib.xml.Xml;
import ru.galtatra.connector.utils.Utils;

public class GUIXmlDialog {

	private static final String ROOT_NODE_RESPONSE = "response";
	private static final String ROOT_NODE_REQUEST = "request";
	
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_DATA = "data";
	private static final String FIELD_TIMEOUT = "timeout";
	private static final String FIELD_ADATA = "adata";
	
	private ByteArrayOutputStream out;
	
	/**
	 * The class is used only through its static methods, and the private constructor keeps callers
	 * from creating instances.
	 */
	@SuppressWarnings("unused")
	private GUIXmlDialog() {}
	
	/**
	 * <br>SAParam -> XML запрос
	 * <p>Поля SAParam:</p>
	 * <br>SAF_CARD_TIMEOUT    = &lt;timeout&gt; (если пусто - 30)
	 * <br>SAF_CMD_MODE1       = &lt;type&gt;
	 * <br>SAF_FORCED_REQUEST  = &lt;data&gt;
	 * <br>SAF_FORCED_RESPONSE = &lt;adata&gt;
	 *
	 * @param output Поток для данных в формате XML
	 * @param saParam структура типа SAParam
	 * @exception Exception
	 * @see SAParam
	 */	
	public static void saToXmlDialog(OutputStream output, SAParam saParam) throws Exception {
		// Nothing is written, not even an empty root, when output or saParam is null or saParam as
		// a whole is empty.
		if (output != null && saParam != null && !saParam.isEmpty()) {	
			try {
				// grab the document builder factory
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
									
				// create the document builder
				DocumentBuilder db = dbf.newDocumentBuilder();
	
				// create an empty document
				Document document = db.newDocument();
	
				// create the root node
				Node root = document.createElement(ROOT_NODE_REQUEST);
	
				Element node;
                
                // The order of this array sets the element order in the output: timeout, type,
                // data, adata.
                final SAParam.ID[] fields = {
                        SAParam.ID.SAF_CARD_TIMEOUT,
                        SAParam.ID.SAF_CMD_MODE1,
                        SAParam.ID.SAF_FORCED_REQUEST,
                        SAParam.ID.SAF_FORCED_RESPONSE,
                };
                
                for (final SAParam.ID id : fields) {
                    node = null;
                    // A filled field becomes one element whose text is the field's string value,
                    // for example SAF_CMD_MODE1 "PAY" gives <type>PAY</type>.
                    if(!saParam.isEmpty(id)) {
                        switch (id) {
                            case SAF_CMD_MODE1:
                                node = document.createElement(FIELD_TYPE);
                                node.setTextContent(saParam.getString(id));
                                root.appendChild(node);
                                break;
                            case SAF_CARD_TIMEOUT:
                                node = document.createElement(FIELD_TIMEOUT);
                                node.setTextContent(saParam.getString(id));
                                root.appendChild(node);
                                break;
                            case SAF_FORCED_REQUEST:
                                node = document.createElement(FIELD_DATA);
                                node.setTextContent(saParam.getString(id));
                                root.appendChild(node);
                                break;
                            case SAF_FORCED_RESPONSE:
                                node = document.createElement(FIELD_ADATA);
                                node.setTextContent(saParam.getString(id));
                                root.appendChild(node);
                                break;
                            default:
                                Utils.e("Error field ID");
                                break;
                        }
                    } else {
                        // For an empty field only timeout and adata still produce an element:
                        // timeout gets the default 30, so an empty SAF_CARD_TIMEOUT yields
                        // <timeout>30</timeout>, and adata is written with whatever getString
                        // returns. An empty type or data is left out and reported through Utils.e
                        // with the id's value.
                        switch (id) {
                            case SAF_CARD_TIMEOUT:
                                node = document.createElement(FIELD_TIMEOUT);
                                node.setTextContent("30");
                                root.appendChild(node);
                                break;
                            case SAF_FORCED_RESPONSE:
                                node = document.createElement(FIELD_ADATA);
                                node.setTextContent(saParam.getString(id));
                                root.appendChild(node);
                                break;

                            default:
                                Utils.e("Error field ID " + id.getValue());
                                break;
                        }
                    }
                }
				
				document.appendChild(root);

				// Only ParserConfigurationException is caught below, so exceptions thrown by
				// Xml.writeDocument reach the caller unchanged.
				Xml.writeDocument(document, output);
			} catch (ParserConfigurationException e) {
				Utils.e(e.getMessage());
				throw new Exception(e.getMessage(), e);
			}			
		}
	}
	
	/**
	 * <p>Формат входных данных:</p>
	 * <hr/><pre>
	 * &lt;response&gt;
	 *   &lt;type&gt;{type}&lt;/type&gt;
	 *   &lt;data&gt;{data}&lt;/data&gt;
	 *   &lt;adata&gt;{adata}&lt;/adata&gt;
	 * &lt;/response&gt;
	 * </pre>
	 * <p>Разбираем XML, параметры запихиваем в SAParam:
	 * <br>SAF_CMD_MODE1       = type
	 * <br>SAF_FORCED_REQUEST  = data
	 * <br>SAF_FORCED_RESPONSE = adata
	 * <hr/></p>
	 *
	 * @param input Поток с данными в формате XML
	 * @param saParam структура типа SAParam
	 * @exception Exception
	 * @see SAParam
	 */	
	public static void xmlToSA(InputStream input, SAParam saParam) throws Exception {
		// A null input or saParam returns without reading anything or throwing.
		if (input != null && saParam != null) {	
			try {
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        // External entity features are switched off before the builder is created, and if
		        // the parser rejects them parsing still goes ahead.
		        try {
		        	// external entities are not resolved
		        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (ParserConfigurationException ex) {
		        	// parser does not support these features
		        }
		        DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document document = db.parse(input);						
		
				Node root = document.getDocumentElement();
				
				// If the root is anything other than response, no field is read and no error is
				// reported.
				if (root.getNodeName().equals(ROOT_NODE_RESPONSE)) {
					NodeList fields = root.getChildNodes();
								
					for (int i = 0; i < fields.getLength(); ++i) {
						Node field = fields.item(i);
						
						// Only a non-text child with exactly one child node reaches parseField,
						// for example <type>PAY</type>. An empty element such as <type/>, or one
						// with text plus a comment, falls to the next branch and is logged as
						// unknown. Whitespace text between elements is skipped.
						if(field.getNodeType() != Node.TEXT_NODE && field.getChildNodes().getLength() == 1) {
							parseField(saParam, field);
						} else if(field.getTextContent() != null && field.getNodeType() == Node.ELEMENT_NODE){
							StringBuilder str = new StringBuilder("Unknown field "+field.getNodeName()+ " ");

							if(!field.getTextContent().trim().isEmpty())
							str.append(field.getTextContent().trim()+" ");
							
							if(field.getAttributes().getLength()>0)
								str.append(field.getAttributes().item(0)+" ");
							
							Utils.e(str.toString());
						}
					}
				}

			} catch (ParserConfigurationException | SAXException | IOException e) {
				Utils.e(e.getMessage());
				throw new Exception(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Maps one element to its SAParam id. The caller guarantees the element has exactly one child
	 * node.
	 */
	private static void parseField(SAParam saParam, Node field) {
		if(saParam == null) return;
		
		Node node = field.getChildNodes().item(0);
		
		String value = null;
		
		// The value stays null when the single child is not text or is blank, and that null is
		// still passed to putString.
		if(node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty())
			value = node.getTextContent().trim();
		
        if(field.getNodeName().equals(FIELD_TYPE)) {
            saParam.putString(SAParam.ID.SAF_CMD_MODE1, value);
        } else if(field.getNodeName().equals(FIELD_DATA)) {
            saParam.putString(SAParam.ID.SAF_FORCED_REQUEST, value);
        } else if(field.getNodeName().equals(FIELD_ADATA)) {
            saParam.putString(SAParam.ID.SAF_FORCED_RESPONSE, value);
        } else {
            StringBuilder str = new StringBuilder("Unknown field "+field.getNodeName()+ " ");
            
            if(field.getAttributes().getLength()>0)
                str.append(field.getAttributes().item(0)+" ");
            
            if (value != null)
            	str.append(value);
           
            Utils.e(str.toString());
        }
	}

}
