/*
 * Converts between SAParam task parameters and a small XML dialog format. saToXmlDialog builds a
 * "request" document from four parameter ids in a fixed order and writes it with
 * Xml.writeDocument. xmlToSA parses a "response" document and passes each element with exactly one
 * child to parseField, which maps the element name back onto a parameter id. The class keeps no
 * state between calls.
 */
package ru.galtatra.xml;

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

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Класс для работы с XML.
 * 
 */
public class GUIXmlDialog {
	/** Имя узла для response. */
	private static final String ROOT_NODE_RESPONSE = "response";

	/** Имя узла для request. */
	private static final String ROOT_NODE_REQUEST = "request";
	
	/** Имя расширеня командного поля. */
	private static final String FIELD_TYPE = "type";

	/** Имя расширенного поля request. */
	private static final String FIELD_DATA = "data";

	/** Имя расширенного поля timeout. */
	private static final String FIELD_TIMEOUT = "timeout";

	/** Имя расширенного поля response. */
	private static final String FIELD_ADATA = "adata";

	/** Выходной поток. */
	private ByteArrayOutputStream out;
	
	/** Логгер. */
	private static Log logger = Log.getInstance();
	
	/**
	 * Only static methods are used, so instances cannot be created from outside.
	 */
	private GUIXmlDialog() { }

	/**
	 * Запись Xml.
	 * @param output поток, куда будет сформирован Xml
	 * @param saParam параметры задачи
	 * @throws Exception ошибка
	 */
	public static void saToXmlDialog(OutputStream output, SAParam saParam) throws Exception {
		// Nothing is written to the stream when there is nothing to send, so the caller receives
		// no document at all rather than an empty request.
		if (output == null || saParam == null || saParam.isEmpty()) {
			return;
		}
		
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Node root = document.createElement(ROOT_NODE_REQUEST);
			
			// The array order fixes the order of child elements: timeout, type, data, adata.
			SAParam.ID [] ids = new ru.galtatra.protocol.sa.SAParam.ID[] {		// Порядок ключей важен
					SAParam.ID.SAF_CARD_TIMEOUT,
					SAParam.ID.SAF_CMD_MODE1,
					SAParam.ID.SAF_FORCED_REQUEST,
					SAParam.ID.SAF_FORCED_RESPONSE
			};

			for (SAParam.ID id : ids) {
				Element node = null;
				// A present id becomes an element holding its string value.
				if (!saParam.isEmpty(id)) {
					switch (id) {
					case SAF_CARD_TIMEOUT:
						node = document.createElement(FIELD_TIMEOUT);
						node.setTextContent(saParam.getString(id));
						root.appendChild(node);
						break;
					case SAF_CMD_MODE1:
						node = document.createElement(FIELD_TYPE);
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
						logger.e("Error field ID");
					}
				} else {
					// Only a missing timeout gets a default of "30". Other missing ids are skipped
					// with a verbose log. For example, a parameter set holding only SAF_CMD_MODE1
					// yields a request with timeout 30 followed by type.
					switch (id) {
					case SAF_CARD_TIMEOUT:
						node = document.createElement(FIELD_TIMEOUT);
						node.setTextContent("30"); //eсли не придет
						root.appendChild(node);
						break;
					default:
						logger.v("Error field ID " + id.getValue());
					}
				}
			}
			
			// The root is attached only after all children are built, and the document is
			// serialized last.
			document.appendChild(root);
			Xml.writeDocument(document, output);
		} catch (ParserConfigurationException e) {
			logger.e(GUIXmlDialog.class.getName(), e);
			// Configuration failures are rethrown as a plain Exception with the cause kept.
			// Failures from Xml.writeDocument are not caught here.
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Преобразует XML в параметры для протокола sa. 
	 * @param input входной поток XML
	 * @param saParam параметры
	 * @throws Exception исключение
	 */
	public static void xmlToSA(InputStream input, SAParam saParam) throws Exception {
		if (input == null || saParam == null) {
			return;
		}
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// запрет DOCTYPE защищает от внешних сущностей
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Entity references stay as nodes instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(input);
			Node root = document.getDocumentElement();
			// A document whose root is not "response" is ignored, leaving saParam unchanged.
			if (root.getNodeName().equals(ROOT_NODE_RESPONSE)) {
				NodeList fields = root.getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					Node field = fields.item(i);
					// Whitespace text between elements is skipped. An element with exactly one
					// child goes to parseField. Elements with zero or several children fall
					// through and are only logged.
					if (field.getNodeType() != Node.TEXT_NODE && field.getChildNodes().getLength() == 1) {
						parseField(saParam, field);
					} else if (field.getTextContent() != null && field.getNodeType() == Node.ELEMENT_NODE) {
						StringBuilder message = new StringBuilder("Unknown field " + field.getNodeName() + " ");
						if (!field.getTextContent().trim().isEmpty()) {
							message.append(field.getTextContent().trim() + " ");
						}
						if (field.getAttributes().getLength() > 0) {
							// Only the first attribute is included in the log message.
							message.append(field.getAttributes().item(0) + " ");
						}
						logger.e(message.toString());
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.e(GUIXmlDialog.class.getName(), e);
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Распарсить и записать поле в <code>SAParam</code>.
	 * @param saParam параметры
	 * @param field поле Xml
	 */
	private static void parseField(SAParam saParam, Node field) {
		if (saParam != null) {
			// The value stays null when the single child is not text or is blank, and that null is
			// still stored. For example, "<type> 5 </type>" stores "5".
			Node node = field.getChildNodes().item(0);
			String value = null;
			if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
				value = node.getTextContent().trim();
			}
			if (field.getNodeName().equals(FIELD_TYPE)) {
				saParam.putString(SAParam.ID.SAF_CMD_MODE1, value);
			} else if (field.getNodeName().equals(FIELD_DATA)) {
				saParam.putString(SAParam.ID.SAF_FORCED_REQUEST, value);
			} else if (field.getNodeName().equals(FIELD_ADATA)) {
				saParam.putString(SAParam.ID.SAF_FORCED_RESPONSE, value);
			} else {
				StringBuilder message = new StringBuilder("Unknown field " + field.getNodeName() + " ");
				if (field.getAttributes().getLength() > 0){
					message.append(field.getAttributes().item(0) + " ");
				}
				if (value != null) {
					message.append(value);
				}
				logger.e(message.toString());
			}
		}
	}
}
