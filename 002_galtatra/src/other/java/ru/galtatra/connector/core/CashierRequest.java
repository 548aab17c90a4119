package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

/**
 * Sends one request as an XML dialog to the configured address and reads the reply into the
 * caller's response object. Failures are logged, never thrown.
 */
public class CashierRequest {

	private static Log logger = Log.getInstance();

	public static final int DEFAULT_CONN_TIMEOUT = 20000;
	public static final int DEFAULT_READ_TIMEOUT = 30000;

	SocketAddress address;

	SAParam request;
	SAParam response;

	/**
	 * Bit-style codes. Only dataTimeout (16), dataEscape (32) and dataError (64) are matched
	 * below, against the SAF_FORCED_REQUEST value in the reply.
	 */
	final int dataUnknown = 0;
	final int dataOK = 1;
	final int dataYes = 2;
	final int dataCancel = 4;
	final int dataNo = 8;
	final int dataTimeout = 16;
	final int dataEscape = 32;
	final int dataError = 64;

    /**
     * Cleared through setCondition from another thread to stop waiting for a reply before the
     * deadline.
     */
    AtomicBoolean conditionThread = new AtomicBoolean(false);
	
	/**
	 * With a null address, start skips the network and returns only the fields copied from the
	 * request.
	 */
	public CashierRequest(SocketAddress address)
	{
		if (address != null)
		 this.address = address;
	}

	private void setRequest(SAParam req)
	{
		if (req != null && !req.isEmpty())
			this.request = req;
		else
			throw new IllegalArgumentException("Incorrect argument");
	}
	
	private void setResponse(SAParam resp)
	{
		if (resp != null) {
			if (!resp.isEmpty())
				resp.clear();
			
			this.response = resp;			
		}
		else
			throw new IllegalArgumentException("Incorrect argument");
	}
	
	/**
	 * Synchronized so that each instance runs one exchange at a time. Throws NullPointerException
	 * for a null or empty request or a null response.
	 */
	public synchronized void start(SAParam saRequest, SAParam saResponse){
		
        if (saRequest == null || saRequest.isEmpty() || saResponse == null)
            throw new NullPointerException("Incorrect request or response");
        
		setSAParams(saRequest, saResponse);
		
		if (!saResponse.isEmpty())
			saResponse.clear();

		ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
		Socket socket = null;
		Integer timeout = DEFAULT_READ_TIMEOUT;

		// A missing mode, or one below 1, is forced to 1.
		if (request.isEmpty(SAParam.ID.SAF_CMD_MODE1) || request.getInteger(SAParam.ID.SAF_CMD_MODE1) < 1)
			request.putInteger(SAParam.ID.SAF_CMD_MODE1, 1);

		// These copied fields and result "0" are written before the exchange, so they stay in the
		// response if no reply is read. No reply by the deadline sets "2", a failed exchange "3".
		response.putString(SAParam.ID.SAF_OPER_ID, request.getString(SAParam.ID.SAF_OPER_ID));
		response.putString(SAParam.ID.SAF_STAN, request.getString(SAParam.ID.SAF_STAN));
		response.putString(SAParam.ID.SAF_TERMINAL_ID, request.getString(SAParam.ID.SAF_TERMINAL_ID));
		response.putInteger(SAParam.ID.SAF_CMD_MODE1, request.getInteger(SAParam.ID.SAF_CMD_MODE1));
		response.putString(SAParam.ID.SAF_RESULT, "0");

		if (address != null) {

			if (!request.isEmpty(SAParam.ID.SAF_CARD_TIMEOUT)) {
				try {
					// Seconds to milliseconds, e.g. "60" gives 60000. A value that is not a number
					// keeps the 30000 default.
					timeout = Integer.valueOf(request.getString(SAParam.ID.SAF_CARD_TIMEOUT))*1000 ; //converts sec to msec
				} catch (NumberFormatException nex) { // if string not number or NULL
					logger.e("Field " + SAParam.ID.SAF_CARD_TIMEOUT + "has wrong format");
				}
			}
			
			try {
				GUIXmlDialog.saToXmlDialog(xmlData, request);
				
				socket = new Socket(); //  создание сокета
				// Each read may block for the card timeout plus a 5 s margin, e.g. 30000 gives
				// 35000.
				socket.setSoTimeout(timeout+5000); // in ms
				socket.connect(address, DEFAULT_CONN_TIMEOUT); //  собственно коннект, повисаем до подключения // in ms
				socket.getOutputStream().write(xmlData.toByteArray()); // writing bytes to buffer for sending
				
				// Overall deadline, using the same 5 s margin as the read timeout.
				long to = System.currentTimeMillis()+timeout+5000; //last time when data may be received
				conditionThread.set(true);
				boolean replied = false;
				
				// Polls every 100 ms so that closing, the deadline and setCondition(false) are all
				// noticed. Once any byte arrives, xmlToSA reads the whole reply, bounded by the
				// socket timeout.
				while (socket.isConnected() && !socket.isClosed() && (to>System.currentTimeMillis()) && conditionThread.get()) {
					if (socket.getInputStream().available() > 0) {
						GUIXmlDialog.xmlToSA(socket.getInputStream(), saResponse);
						replied = true;
						break;
					} else {
						Thread.sleep(100);
					}
				}
				// No reply by the deadline: the cashier's answer timed out.
				if (!replied && to <= System.currentTimeMillis())
					response.putString(SAParam.ID.SAF_RESULT, "2");
				
				// A value that does not parse leaves istate at 0, and 0 matches no case. The
				// mapped result is stored in the response.
				if (!saResponse.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {
					int istate = 0;
					try {
						istate = Integer.parseInt(saResponse.getString(SAParam.ID.SAF_FORCED_REQUEST));
					} catch (NumberFormatException nex) { // if string not number
						logger.e("Field " + SAParam.ID.SAF_FORCED_REQUEST + "has wrong format");
					}
					switch (istate) {
					case dataTimeout:// 2
						response.putString(SAParam.ID.SAF_RESULT, "2");
						response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
						break;
                    case dataEscape:// 1
                        response.putString(SAParam.ID.SAF_RESULT, "1");
                        response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                        break;						
					case dataError: // 3
						response.putString(SAParam.ID.SAF_RESULT, "3");
						response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");						
						break;
					}
				}
			} catch (Exception e) {
				logger.e(getClass().getName(),e);
				// The exchange with the cashier failed: the error result "3".
				response.putString(SAParam.ID.SAF_RESULT, "3");
			} finally {
		        if (xmlData != null)
	                try {
	                    xmlData.close();
	                    if (socket != null)
	                        socket.close();
	                } catch (IOException e) {
	                    logger.e(getClass().getName(),e);
	                }
			}
		}

		return ;
	}
	
	private void setSAParams(SAParam saRequest, SAParam saResponse){
			setRequest(saRequest);
			setResponse(saResponse);
		}
	
    /**
     * start sets the flag to true before each wait, so a false set earlier is overwritten.
     */
    public void setCondition(boolean condition) {
    	conditionThread.set(condition);
    }
	
}
