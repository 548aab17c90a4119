package ru.galtatra.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.galtatra.protocol.sa.SADecoder.DecodeStates;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;

/**
 * Answer of the service, root "response":
 * <pre>
 * &lt;response&gt;
 *   &lt;state&gt;OK&lt;/state&gt;
 *   &lt;field id="25"&gt;1&lt;/field&gt;
 *   ...
 * &lt;/response&gt;
 * </pre>
 * state is the name of a DecodeStates value.
 */
public class Response extends XMLCommon {
	private static final String ROOT_NODE_NAME = "response";

	private DecodeStates state = null;
	private Format format = Format.XML;

	public Response() {
		super(ROOT_NODE_NAME);
	}

	/**
	 * An answer with the state only.
	 */
	public Response(DecodeStates state) {
		this();
		this.state = state;
	}

	/**
	 * An answer with state OK and the fields of saParam.
	 */
	public Response(SAParam saParam) {
		this();
		this.state = DecodeStates.OK;
		this.saParam = saParam;
	}

	/**
	 * Writes the answer as XML into the output buffer and returns the buffer.
	 */
	public ByteArrayOutputStream getResponse() {
		return getData(Format.XML);
	}

	/**
	 * Writes the answer into the output buffer and returns the buffer. XML: the state and the
	 * fields. TEXT: one "N=value" line a field (N the field number), in Utils.defaultCharset().
	 */
	public ByteArrayOutputStream getData(Format format) {
		this.format = format;
		output.reset();
		if (format == Format.TEXT) {
			if (saParam != null) {
				StringBuilder text = new StringBuilder();
				for (SAParam.ID id : SAParam.ID.values()) {
					String value = saParam.getString(id);
					if (value != null)
						text.append(id.getValue()).append('=').append(value).append(System.lineSeparator());
				}
				byte[] buff = text.toString().getBytes(Utils.defaultCharset());
				output.write(buff, 0, buff.length);
			}
		} else {
			try {
				Document document = newDocument();
				Element root = createRoot(document);

				if (state != null)
					appendValue(document, root, FIELD_STATE, state.name());
				SAToData(document, root);

				document.appendChild(root);
				writeDocument(document);
			} catch (ParserConfigurationException e) {
				logger.e("Error create xml document: " + e.getMessage());
			}
		}
		return output;
	}

	/**
	 * Reads the answer: its fields go into the SAParam given by setSaParam. Returns the ordinal of
	 * the state, so 0 for OK; ERROR's when the root, the state or its name is missing or wrong.
	 * Text in front of the XML (the HTML heading the service puts before a state-only answer) is
	 * skipped. Data that is not XML throws; a parser configuration error throws only when
	 * throwException is true.
	 */
	public int XMLToSA(InputStream input, boolean throwException) throws Exception {
		state = null;
		if (input == null) {
			logger.e("XML answer is null");
			return DecodeStates.ERROR.ordinal();
		}

		byte[] data = input.readAllBytes();

		int offset = indexOf(data, "<?xml");
		if (offset < 0)
			offset = indexOf(data, "<" + ROOT_NODE_NAME);
		if (offset < 0)
			offset = 0;

		Element root = parse(new ByteArrayInputStream(data, offset, data.length - offset), throwException);
		if (root == null)
			return DecodeStates.ERROR.ordinal();

		NodeList fields = root.getChildNodes();
		for (int i = 0; i < fields.getLength(); ++i) {
			Node field = fields.item(i);
			if (field.getNodeType() == Node.ELEMENT_NODE && field.getNodeName().equals(FIELD_SA)) {
				if (saParam != null)
					dataToSAField(field);
			} else if (field.getNodeType() == Node.ELEMENT_NODE && field.getNodeName().equals(FIELD_STATE)) {
				String value = getValue(field);
				try {
					state = DecodeStates.valueOf(value);
				} catch (IllegalArgumentException | NullPointerException e) {
					logger.e("Parser error: unknown state '" + value + "'");
					state = DecodeStates.ERROR;
				}
			} else {
				unknownField(field);
			}
		}

		if (state == null) {
			logger.e("Parser error: no state in the answer");
			return DecodeStates.ERROR.ordinal();
		}
		return state.ordinal();
	}

	/**
	 * Writes the output buffer to the file. TEXT is written in the charset (null:
	 * Utils.defaultCharset()); XML is written as it is, since it declares its own encoding.
	 */
	public void saveToFile(String fileName, Charset charset) {
		byte[] data = output.toByteArray();
		if (format == Format.TEXT && charset != null && !charset.equals(Utils.defaultCharset()))
			data = new String(data, Utils.defaultCharset()).getBytes(charset);

		try (OutputStream fos = new FileOutputStream(fileName)) {
			fos.write(data);
		} catch (IOException e) {
			logger.e("Error write to file " + fileName, e);
		}
	}

	private static int indexOf(byte[] data, String text) {
		byte[] pattern = text.getBytes(Utils.defaultCharset());
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
