package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

/**
 * Sends a request as an XML dialog over a socket and reads the response.
 *
 */
public class CashierRequest {

	private static Log logger = Log.getInstance();
	SocketAddress address;
	SAParam request;
	SAParam response;
	/**
	 * Distinct powers of two, compared one at a time against the forced request code.
	 */
	final int dataUnknown = 0;
	final int dataOK = 1;
	final int dataYes = 2;
	final int dataCancel = 4;
	final int dataNo = 8;
	final int dataTimeout = 16;
	final int dataEscape = 32;
	final int dataError = 64;

	public static final int DEFAULT_CONN_TIMEOUT = 20000;
	public static final int DEFAULT_READ_TIMEOUT = 30000;
	
	public CashierRequest(SocketAddress address) {
		if ((address != null))
			this.address = address;
		else
			throw new IllegalArgumentException("Incorrect argument");
	}

	private void setRequest(SAParam request) {
		if ((request == null) || (request.isEmpty()))
			throw new IllegalArgumentException("Incorrect argument");

		this.request = request;
	}

	private void setResponse(SAParam response) {
		if (response == null)
			throw new IllegalArgumentException("Incorrect argument");
		else {
			if (!response.isEmpty())
				response.clear();

			this.response = response;
		}
	}

	/**
	 * Synchronized so one instance runs one exchange at a time; the request and response fields
	 * are cleared when it ends.
	 */
	public synchronized void start(SAParam request, SAParam response) {

		if ((request == null) || (request.isEmpty()) || response == null)
			throw new NullPointerException("Incorrect request or response");

		setSAParams(request, response);

		if (!response.isEmpty())
			response.clear();

		ByteArrayOutputStream xmlDialog = new ByteArrayOutputStream();
		Socket socket = null;
		long timeout = DEFAULT_READ_TIMEOUT; //in milliseconds

		// A missing or non-positive command mode is set to 1 before being copied to the response
		// and serialised.
		if (request.isEmpty(ID.SAF_CMD_MODE1)
				|| (request.getInteger(ID.SAF_CMD_MODE1) < 1))
			request.putInteger(ID.SAF_CMD_MODE1, 1);

		// set the transaction iD to response
		response.putString(ID.SAF_OPER_ID,
				request.getString(ID.SAF_OPER_ID));
		response.putString(ID.SAF_STAN,
				request.getString(ID.SAF_STAN));
		// set the POS ID to response
		response.putString(ID.SAF_TERMINAL_ID, request.getString(ID.SAF_TERMINAL_ID));
		// set the cmdMode to response
		response.putInteger(ID.SAF_CMD_MODE1, request.getInteger(ID.SAF_CMD_MODE1));

		// Default result, kept unless the server reply or a failure below overwrites it.
		response.putString(ID.SAF_RESULT, "0");

		//read timeout (in seconds) from the request
		if (!request.isEmpty(ID.SAF_CARD_TIMEOUT))
			try {
				// The field is in seconds, so "60" becomes 60000 ms; a non-numeric value keeps the
				// 30000 ms default.
				timeout = Integer.valueOf(request
						.getString(ID.SAF_CARD_TIMEOUT)) * 1000;
			} catch (NumberFormatException e) {
				logger.e("Field " + ID.SAF_CARD_TIMEOUT + "has wrong format");
			}

		try {
			GUIXmlDialog.saToXmlDialog(xmlDialog, request);
			socket = new Socket();
			socket.setSoTimeout((int)timeout + 5000);
			socket.connect(address, DEFAULT_CONN_TIMEOUT);
			socket.getOutputStream().write(xmlDialog.toByteArray());
			// Polling deadline matches the socket read timeout: a card timeout of "60" gives 65000
			// ms for both.
			long stop = timeout + 5000 + System.currentTimeMillis();
			boolean replied = false;
			//wait timeout + 5sec from the server for the response
			while (socket.isConnected() && !socket.isClosed() && stop > System.currentTimeMillis())
			{
				// Parsing starts only once bytes are available; if none arrive before the
				// deadline, the response keeps just the copied ids and gets the timeout result "2".
				if (socket.getInputStream().available() > 0) {
					GUIXmlDialog.xmlToSA(socket.getInputStream(), response);
					replied = true;
					break;
				}
				Thread.sleep(100);
			}
			if (!replied)
				response.putString(ID.SAF_RESULT, "2");
			//check forced request
			if (!response.isEmpty(ID.SAF_FORCED_REQUEST)) {
				int command = 0;
				try {
					command = Integer.parseInt(response.getString(ID.SAF_FORCED_REQUEST));
				} catch (NumberFormatException e) {
					logger.e("Field " + ID.SAF_FORCED_REQUEST + "has wrong format");
				}
				// An unparseable forced request leaves command at 0, which matches no case, so
				// nothing is changed.
				switch (command) {
					case dataOK:
						break;
					case dataYes:
						break;
					case dataCancel:
						break;
					case dataNo:
						break;
					case dataTimeout:
						response.putString(ID.SAF_RESULT, "2");
						response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
					case dataEscape:
						response.putString(ID.SAF_RESULT, "1");
						response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
					case dataError:
						response.putString(ID.SAF_RESULT, "3");
						response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
				}
			}
		} catch (Exception e) {
			logger.e(this.getClass().getName(), e);
			// The GUI was not reached or its reply was unreadable: the error result "3".
			response.putString(ID.SAF_RESULT, "3");
		} finally {
			request = null;
			response = null;
			if (xmlDialog != null)
				try {
					xmlDialog.close();
					if (socket != null)
						socket.close();
				} catch (IOException e) {
					logger.e(this.getClass().getName(), e);
				}
		}
	}

	private void setSAParams(SAParam request, SAParam response) {
		setRequest(request);
		setResponse(response);
	}

}
