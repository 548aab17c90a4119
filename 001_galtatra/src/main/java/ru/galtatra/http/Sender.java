package ru.galtatra.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Sends a request to the service by HTTP POST. Address, port and name are shared by all calls.
 */
public class Sender {

	private static final Log logger = Log.getInstance();

	private static String address = "127.0.0.1";
	private static int port = ServiceParameters.DEFAULT_SERVER_PORT;
	private static String name = null;

	public static void setAddress(String address) {
		Sender.address = address;
	}

	public static void setPort(int port) {
		Sender.port = port;
	}

	/**
	 * Sent as the User-Agent header; null sends the default of HttpURLConnection.
	 */
	public static void setName(String name) {
		Sender.name = name;
	}

	/**
	 * POSTs the data to http://address:port/ and returns the answer with its body, whatever its
	 * code; null when the service can't be reached or the exchange breaks off.
	 */
	public static HTTPResponse sendFile(byte[] data) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http", address, port, "/");
			logger.i("POST " + url + ", " + data.length + " bytes");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=" + Utils.defaultCharset().name());
			if (name != null)
				connection.setRequestProperty("User-Agent", name);
			connection.setFixedLengthStreamingMode(data.length);

			try (OutputStream os = connection.getOutputStream()) {
				os.write(data);
			}

			int code = connection.getResponseCode();
			InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			byte[] body = new byte[0];
			if (is != null) {
				try (InputStream in = is) {
					body = in.readAllBytes();
				}
			}
			logger.i("HTTP answer " + code + ", " + body.length + " bytes");
			return new HTTPResponse(code, body);
		} catch (IOException e) {
			logger.e("HTTP send error to " + address + ":" + port, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
