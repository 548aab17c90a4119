/*
 * Reads an XML document whose root element is ROOT into a flat, insertion-ordered map of names to
 * values, and writes that map back as XML. Reading turns the LOG, DEVICES and OUTPUT sections, and
 * the CONNECTION and SA parts of each device, into keys prefixed with the section name and an
 * underscore, while other top-level elements keep bare names. Writing turns every key into an
 * uppercased element directly under ROOT, so a written file read back yields the same keys in
 * upper case.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

public class Config {

	private static final String ROOT_NODE_NAME = "ROOT";
	private static final String LOG_NODE_NAME = "LOG";
	private static final String DEVICES_NODE_NAME = "DEVICES";
	private static final String OUTPUT_NODE_NAME = "OUTPUT";
	private static final String SA_NODE_NAME = "SA";
	private static final String CONNECTION_NODE_NAME = "CONNECTION";

	/**
	 * A later entry with an existing key overwrites the value, so a field repeated across several
	 * devices keeps only the last one read.
	 */
	private Map<String, String> map = null;

	private static Log logger = Log.getInstance();
	
	public Config() {
		map = new LinkedHashMap<String, String>(32);
	}

	public Config(InputStream input) {
		map = new LinkedHashMap<String, String>(32);
		dataToMap(input);
	}

	/**
	 * Adds to the current map without clearing it.
	 */
	public void readStream(InputStream input) {
		dataToMap(input);
	}
	public void writeStream (OutputStream output) {
		mapToData (output);
	}
	
	/**
	 * Null or empty names and an empty map give an empty string, but a name absent from a
	 * non-empty map gives null.
	 */
	public String getParam(String paramName) {
		if (paramName != null && !paramName.isEmpty() && !map.isEmpty()) {
			return map.get(paramName);
		}
		return new String();
	}

	/**
	 * Returns the map itself, so changes made through it are what writeStream emits.
	 */
	public Map<String, String> getParams() {
		return this.map;
	}

	public void setParams(Map<String, String> newParams) {
		this.map = newParams;
	}

	// ********************************* PRIVATE *************************************//


	private void dataToMap (InputStream input) {
		if (input == null) {
			return;
		}

		DocumentBuilder dbuilder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// disable external entities where the parser supports it
			for (String feature : new String[] { "http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities" }) {
				try {
					factory.setFeature(feature, false);
				} catch (ParserConfigurationException ignored) {
				}
			}
			dbuilder = factory.newDocumentBuilder();
			Document doc = dbuilder.parse(input);

			Node root = doc.getDocumentElement();
			// The root name must match ROOT exactly, whereas section names below are compared
			// ignoring case; any other root leaves the map unchanged.
			if (root.getNodeName().equals(ROOT_NODE_NAME)) {
				NodeList fields = root.getChildNodes();
				for (int i = 0; i < fields.getLength(); ++i) {
					Node field = fields.item(i);
					String nodeName = field.getNodeName();

					// log
					if (nodeName != null && nodeName.compareToIgnoreCase(LOG_NODE_NAME) == 0) {
						NodeList fieldList = field.getChildNodes();
						for (int k = 0; k < fieldList.getLength(); ++k) {
							parseNode(fieldList.item(k), LOG_NODE_NAME);
						}
					}
					// devices
					else if (nodeName != null && nodeName.compareToIgnoreCase(DEVICES_NODE_NAME) == 0) {
						NodeList deviceList = field.getChildNodes();
						for (int k = 0; k < deviceList.getLength(); ++k) {
							// Each child of DEVICES is one device whose children are its fields; a
							// device with an ADDR field of 5 and an SA part holding PORT 1 yields
							// DEVICES_ADDR=5 and SA_PORT=1, and whitespace text between devices
							// has no children, so it adds nothing.
							Node device = deviceList.item(k);
							NodeList deviceFields = device.getChildNodes();
							for (int l = 0; l < deviceFields.getLength(); ++l) {
								Node deviceField = deviceFields.item(l);
								String subNodeName = deviceField.getNodeName();

								// connection
								if (subNodeName != null && subNodeName.compareToIgnoreCase(CONNECTION_NODE_NAME) == 0) {
									NodeList connList = deviceField.getChildNodes();
									for (int j = 0; j < connList.getLength(); ++j) {
										parseNode(connList.item(j), CONNECTION_NODE_NAME);
									}
								}
								// sa
								else if (subNodeName != null && subNodeName.compareToIgnoreCase(SA_NODE_NAME) == 0) {
									NodeList saList = deviceField.getChildNodes();
									for (int j = 0; j < saList.getLength(); ++j) {
										parseNode(saList.item(j), SA_NODE_NAME);
									}
								}
								else {
									parseNode(deviceField, DEVICES_NODE_NAME);
								}
							}
						}
					}
					// output
					else if (nodeName != null && nodeName.compareToIgnoreCase(OUTPUT_NODE_NAME) == 0) {
						NodeList fieldList = field.getChildNodes();
						for (int k = 0; k < fieldList.getLength(); ++k) {
							parseNode(fieldList.item(k), OUTPUT_NODE_NAME);
						}
					}
					// other top-level nodes
					else {
						// A top-level NAME element holding x stores NAME=x, and a GROUP element
						// holding A of 1 stores A=1 with no prefix.
						parseNode(field, null);
					}
				}
			}

		} catch (ParserConfigurationException e) {
			// Failures come only from parsing, before any entry is stored, so they are logged and
			// the map stays as it was.
			logger.e(getClass().getName(),e);
		} catch (SAXException e) {
			logger.e(getClass().getName(),e);
		} catch (IOException e) {
			logger.e(getClass().getName(),e);
		}
	}

	/**
	 * For an element, each non-blank text child stores the element's own name with that trimmed
	 * text, and each element child with non-blank content stores the child's name with its whole
	 * trimmed text content; blank children and text nodes store nothing. LEVEL holding INFO under
	 * LOG gives LOG_LEVEL=INFO.
	 */
	private void parseNode (Node field, String prefix) {
		String fieldName = null;
		String value = null;
		if (field.getNodeType() != Node.TEXT_NODE) {		
			for (int j = 0; j < field.getChildNodes().getLength(); j++) {
				Node node = field.getChildNodes().item(j);
				if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
					fieldName = field.getNodeName();
					value = node.getTextContent().trim();
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE && !node.getTextContent().trim().isEmpty()) {
					fieldName = node.getNodeName();
					value = node.getTextContent().trim();		
				}

				if (fieldName != null && value != null) {
					map.put(prefix == null ? fieldName : (prefix + "_" + fieldName), value);
					fieldName = null;
					value = null;
				}
			}
		}			

		else {
			if (field.getTextContent() != null && !field.getTextContent().trim().isEmpty() && field.getParentNode() != null) {
			}
		}
	}
	

	
	
	private void mapToData (OutputStream output) {
		DocumentBuilder dbuilder;
		try {
			dbuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = dbuilder.newDocument();

			Node root = doc.createElement(ROOT_NODE_NAME);
			// With no output or an empty map, the document holds only an empty ROOT; without
			// output nothing is written.
			if (output != null && !map.isEmpty()) {
				// Entries with null or empty values are skipped, and the rest become uppercased
				// elements in map order, so LOG_LEVEL=INFO becomes a LOG_LEVEL element containing
				// INFO.
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (value != null && !value.isEmpty()) {
						Element node = doc.createElement(key.toUpperCase());
						node.setTextContent(value);
						root.appendChild(node);
					}
				}
			}

			doc.appendChild(root);
			if (output != null)
				Xml.writeDocument(doc, output);
		} catch (ParserConfigurationException e) {
			logger.e(getClass().getName(),e);
		}
	}
}
