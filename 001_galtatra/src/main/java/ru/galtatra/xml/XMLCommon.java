package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Base for the request and response of the HTTP exchange between the console and the service.
 * Each instance owns one output buffer. SA fields are written as &lt;field id="N"&gt;value&lt;/field&gt;
 * in field number order; the text is written in Utils.defaultCharset(), which the XML declares.
 */
public class XMLCommon {

	public enum Format {
		XML, TEXT
	}

	public static final String FIELD_PORT = "port";
	public static final String FIELD_BAUDRATE = "baudrate";
	public static final String FIELD_TIMEOUT = "timeout";
	public static final String FIELD_STATE = "state";
	public static final String FIELD_SA = "field";
	public static final String ATTRIBUTE_ID = "id";

	protected static Log logger = Log.getInstance();

	protected SAParam saParam = null;

	private String rootName = null;

	protected ByteArrayOutputStream output = null;

	public XMLCommon(String rootName) {
		// A null root name falls back to "root".
		this.rootName = rootName == null ? "root" : rootName;
		output = new ByteArrayOutputStream();
	}

	public void setSaParam(SAParam saParam) {
		this.saParam = saParam;
	}

	/**
	 * Returns the root element, or null when the root has another name. A parser configuration
	 * error is thrown only when throwException is true, otherwise it is logged and null is
	 * returned. Data that is not XML always throws.
	 */
	protected Element parse(InputStream input, boolean throwException) throws Exception {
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
			Document document = documentBuilder.parse(input);

			Element root = document.getDocumentElement();
			if (root.getNodeName().equals(rootName))
				return root;

			logger.e("XML root is '" + root.getNodeName() + "', expected '" + rootName + "'");
			return null;
		} catch (ParserConfigurationException e) {
			logger.e("XML Parser error: " + e.getMessage());
			if (throwException)
				throw new Exception(e.getMessage(), e);
			return null;
		} catch (SAXException | IOException e) {
			logger.e("XML data error: " + e.getMessage());
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Puts the text of a &lt;field id="N"&gt; element into saParam, as is (not trimmed). Returns
	 * false when the node is not a field element. A field with a bad id is logged and skipped.
	 */
	protected boolean dataToSAField(Node field) {
		if (field.getNodeType() != Node.ELEMENT_NODE || !field.getNodeName().equals(FIELD_SA))
			return false;

		String id = ((Element) field).getAttribute(ATTRIBUTE_ID).trim();
		try {
			int number = Integer.parseInt(id);
			if (number < 0 || number > 0xFF)
				throw new NumberFormatException("out of range");
			saParam.putString(SAParam.ID.valueOf(number), field.getTextContent());
		} catch (NumberFormatException e) {
			logger.e("Parser error: field id '" + id + "' " + e.getMessage());
		}
		return true;
	}

	/**
	 * Text of a parameter element, trimmed; null when it is blank.
	 */
	protected static String getValue(Node field) {
		String value = field.getTextContent();
		if (value == null || value.trim().isEmpty())
			return null;
		return value.trim();
	}

	/**
	 * Reports a child of the root that no one reads. Whitespace text between elements is skipped.
	 */
	protected static void unknownField(Node field) {
		if (field.getNodeType() == Node.ELEMENT_NODE) {
			StringBuilder str = new StringBuilder("Unknown field ");
			str.append(field.getNodeName());
			if (field.getTextContent() != null && !field.getTextContent().trim().isEmpty())
				str.append(" ").append(field.getTextContent().trim());
			logger.e("Parser error: " + str.toString());
		}
	}

	protected Document newDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	protected Element createRoot(Document document) {
		return document.createElement(rootName);
	}

	/**
	 * Appends one &lt;field id="N"&gt; element a present field of saParam, in number order.
	 */
	protected void SAToData(Document document, Node root) {
		if (saParam == null)
			return;
		for (SAParam.ID id : SAParam.ID.values()) {
			String value = saParam.getString(id);
			if (value != null) {
				Element node = document.createElement(FIELD_SA);
				node.setAttribute(ATTRIBUTE_ID, String.valueOf(id.getValue()));
				node.setTextContent(value);
				root.appendChild(node);
			}
		}
	}

	protected void appendValue(Document document, Node root, String name, String value) {
		if (value != null) {
			Element node = document.createElement(name);
			node.setTextContent(value);
			root.appendChild(node);
		}
	}

	/**
	 * Replaces the content of the output buffer with the document.
	 */
	protected void writeDocument(Document document) {
		output.reset();
		Xml.writeDocument(document, output);
	}
}
