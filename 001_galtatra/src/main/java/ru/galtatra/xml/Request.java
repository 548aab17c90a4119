package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SAParam;

/**
 * Request to the service, root "request":
 * <pre>
 * &lt;request&gt;
 *   &lt;port&gt;1&lt;/port&gt;
 *   &lt;baudrate&gt;115200&lt;/baudrate&gt;
 *   &lt;timeout&gt;60&lt;/timeout&gt;
 *   &lt;field id="25"&gt;1&lt;/field&gt;
 *   ...
 * &lt;/request&gt;
 * </pre>
 * port, baudrate and timeout (seconds) are optional.
 */
public class Request extends XMLCommon {
	private static final String ROOT_NODE_NAME = "request";

	private String port = null;
	private String baudrate = null;
	private String timeout = null;

	private DeviceParameters parameters = null;

	public Request() {
		super(ROOT_NODE_NAME);
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	/**
	 * The parameters that a port, baudrate or timeout of a parsed request is set on.
	 */
	public void setParameters(DeviceParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Writes the request into the output buffer and returns the buffer.
	 */
	public ByteArrayOutputStream getXML() {
		try {
			Document document = newDocument();
			Element root = createRoot(document);

			appendValue(document, root, FIELD_PORT, port);
			appendValue(document, root, FIELD_BAUDRATE, baudrate);
			appendValue(document, root, FIELD_TIMEOUT, timeout);
			SAToData(document, root);

			document.appendChild(root);
			writeDocument(document);
		} catch (ParserConfigurationException e) {
			logger.e("Error create xml document: " + e.getMessage());
		}
		return output;
	}

	/**
	 * Returns the SA fields of the request, a new SAParam on each call; empty when the root is not
	 * "request". A port, baudrate or timeout in the request is set on the parameters given by
	 * setParameters; a port that is a bare number N means COMN. A baudrate or timeout that is not a
	 * number throws.
	 */
	public SAParam getSAParam(InputStream inputStream) throws Exception {
		saParam = new SAParam();
		Element root = parse(inputStream, true);
		if (root == null)
			return saParam;

		NodeList fields = root.getChildNodes();
		for (int i = 0; i < fields.getLength(); ++i) {
			Node field = fields.item(i);
			if (dataToSAField(field))
				continue;

			String name = field.getNodeName();
			if (field.getNodeType() == Node.ELEMENT_NODE
					&& (name.equals(FIELD_PORT) || name.equals(FIELD_BAUDRATE) || name.equals(FIELD_TIMEOUT))) {
				String value = getValue(field);
				if (value == null || parameters == null)
					continue;
				if (name.equals(FIELD_PORT)) {
					if (value.matches("\\d+"))
						parameters.setComPortNumber(Integer.parseInt(value));
					else
						parameters.setComPort(value);
					logger.i("Request port " + parameters.getComPort());
				} else if (name.equals(FIELD_BAUDRATE)) {
					parameters.setBaudrate(Integer.valueOf(value));
					logger.i("Request baudrate " + parameters.getBaudrate());
				} else {
					parameters.setTimeout(Integer.valueOf(value));
					logger.i("Request timeout " + parameters.getTimeout());
				}
			} else {
				unknownField(field);
			}
		}
		return saParam;
	}
}
