package ru.galtatra.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Status code and body of one HTTP answer. The body is held in memory, so it can be read after
 * the connection is closed.
 */
public class HTTPResponse {

	private final int code;
	private final byte[] body;

	HTTPResponse(int code, byte[] body) {
		this.code = code;
		this.body = body != null ? body : new byte[0];
	}

	public int getCode() {
		return code;
	}

	/**
	 * The body, also for an answer that is not 200.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}
}
