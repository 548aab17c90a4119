package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.logging.Log;

/**
 * Пользовательские команды терминала (операция 63): the terminal reaches its bank host through
 * the connector's network. SAF_CMD_MODE2 of the command chooses what is done:
 * <ul>
 * <li>16 - открыть сессию: a TCP session to the host named "host:port" in SAF_FORCED_REQUEST
 * (an IPv6 host in brackets, "[::1]:7000"); a session already open is closed first;</li>
 * <li>17 - установить сессионный ключ: the key in SAF_FORCED_REQUEST is kept until the session
 * closes or a new one opens;</li>
 * <li>18 - закрыть сессию;</li>
 * <li>50 - шифрованный обмен: the bytes of SAF_FORCED_REQUEST go to the host as they are, and the
 * host's answer comes back, as bytes, in SAF_FORCED_REQUEST of the reply.</li>
 * </ul>
 * The reply carries SAF_OPER_ID 63, the command's SAF_CMD_MODE2, SAF_TERMINAL_ID and SAF_STAN,
 * and SAF_RESULT: "0" done, "1" a wrong command (unknown mode, empty field, bad address), "2" the
 * host can't be reached, "3" no session is open, "4" the send or the answer failed.
 * <p>
 * A new open waits until the reconnection delay has passed since the last close of a session,
 * by this or any other instance, because the delay spares the host.
 */
public class CustomCommand {

    private static final String MODE_OPEN = "16";
    private static final String MODE_KEY = "17";
    private static final String MODE_CLOSE = "18";
    private static final String MODE_EXCHANGE = "50";

    private static final String CUSTOM_OPERATION = "63";

    private static final String RESULT_OK = "0";
    private static final String RESULT_BAD_COMMAND = "1";
    private static final String RESULT_NO_CONNECT = "2";
    private static final String RESULT_NO_SESSION = "3";
    private static final String RESULT_EXCHANGE_ERROR = "4";

    private static final int CONNECT_TIMEOUT = 20000;   // ms, connecting to the host
    private static final int ANSWER_TIMEOUT = 30000;    // ms, for the first bytes of the answer
    private static final int ANSWER_GAP = 300;          // ms of silence that ends the answer
    /**
     * The answer and the other reply fields must fit one SA packet (0xffff bytes with framing),
     * so an answer is cut at this size.
     */
    private static final int MAX_ANSWER = 0xff00;

    private static Log logger = Log.getInstance();
    /**
     * When a session was last closed, by any instance.
     */
    private static volatile long lastCloseTime = 0;

    private final String logName;
    private int reconnectionDelay = 0;   // ms
    private Socket session;
    private String sessionAddress;
    private byte[] sessionKey;

    /**
     * @param owner the exchange this command serves (null in the library); it names the log lines
     */
    public CustomCommand(PosExchange owner) {
        logName = getClass().getSimpleName()
                + (owner != null ? " of " + owner.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(owner)) : "")
                + ": ";
    }

    /**
     * @param reconnectionDelay milliseconds between a close and the next open
     */
    public synchronized void setReconnectionDelay(int reconnectionDelay) {
        this.reconnectionDelay = Math.max(reconnectionDelay, 0);
    }

    /**
     * Runs the command and returns the reply for the terminal.
     */
    public synchronized SAParam execute(SAParam command) {
        SAParam reply = new SAParam();
        String mode = command != null ? command.getString(SAParam.ID.SAF_CMD_MODE2) : null;
        String result;

        if (mode == null) {
            logger.e(logName + "no command mode");
            result = RESULT_BAD_COMMAND;
        } else {
            logger.d(logName + "mode " + mode);
            switch (mode) {
            case MODE_OPEN:
                result = open(command.getString(SAParam.ID.SAF_FORCED_REQUEST));
                break;
            case MODE_KEY:
                if (command.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {
                    logger.e(logName + "no session key");
                    result = RESULT_BAD_COMMAND;
                } else {
                    sessionKey = command.getBytes(SAParam.ID.SAF_FORCED_REQUEST);
                    logger.d(logName + "session key kept, " + sessionKey.length + " byte(s)");
                    result = RESULT_OK;
                }
                break;
            case MODE_CLOSE:
                close();
                result = RESULT_OK;
                break;
            case MODE_EXCHANGE:
                result = exchange(command, reply);
                break;
            default:
                logger.e(logName + "unknown mode " + mode);
                result = RESULT_BAD_COMMAND;
                break;
            }
        }

        reply.putString(SAParam.ID.SAF_OPER_ID, CUSTOM_OPERATION);
        reply.putString(SAParam.ID.SAF_CMD_MODE2, mode);
        if (command != null) {
            reply.putString(SAParam.ID.SAF_TERMINAL_ID, command.getString(SAParam.ID.SAF_TERMINAL_ID));
            reply.putString(SAParam.ID.SAF_STAN, command.getString(SAParam.ID.SAF_STAN));
        }
        reply.putString(SAParam.ID.SAF_RESULT, result);
        logger.d(logName + "mode " + mode + " result " + result);
        return reply;
    }

    /**
     * Closes the session and forgets its key.
     */
    public synchronized void release() {
        close();
    }

    private String open(String address) {
        close();

        InetSocketAddress hostAddress = parseAddress(address);
        if (hostAddress == null) {
            logger.e(logName + "bad host address '" + address + "'");
            return RESULT_BAD_COMMAND;
        }

        long wait = lastCloseTime + reconnectionDelay - System.currentTimeMillis();
        if (wait > 0) {
            logger.d(logName + "reconnection delay, wait " + wait + " ms");
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.e(logName + "interrupted before connecting to " + address);
                return RESULT_NO_CONNECT;
            }
        }

        Socket socket = new Socket();
        try {
            socket.connect(hostAddress, CONNECT_TIMEOUT);
            session = socket;
            sessionAddress = address;
            logger.d(logName + "session open to " + address);
            return RESULT_OK;
        } catch (IOException | IllegalArgumentException e) {
            logger.e(logName + "can't connect to " + address + ": " + e.getMessage());
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return RESULT_NO_CONNECT;
        }
    }

    /**
     * "host:port" (IPv6 host in brackets) to an address; null when it is not one.
     */
    private static InetSocketAddress parseAddress(String address) {
        if (address == null) {
            return null;
        }
        address = address.trim();
        int colon = address.lastIndexOf(':');
        if (colon <= 0 || colon == address.length() - 1) {
            return null;
        }
        String host = address.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (host.isEmpty() || port <= 0 || port > 0xffff) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }

    /**
     * Sends the command's data and puts the host's answer into the reply. The answer is what the
     * host sends until it is silent for ANSWER_GAP, closes the connection or MAX_ANSWER bytes
     * have come. A host that closes the connection ends the session.
     */
    private String exchange(SAParam command, SAParam reply) {
        if (command.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {
            logger.e(logName + "no data to send");
            return RESULT_BAD_COMMAND;
        }
        if (session == null) {
            logger.e(logName + "no session open");
            return RESULT_NO_SESSION;
        }

        byte[] data = command.getBytes(SAParam.ID.SAF_FORCED_REQUEST);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean hostClosed = false;
        try {
            OutputStream os = session.getOutputStream();
            os.write(data);
            os.flush();
            logger.d(logName + "sent " + data.length + " byte(s) to " + sessionAddress);

            InputStream is = session.getInputStream();
            byte[] buffer = new byte[4096];
            session.setSoTimeout(ANSWER_TIMEOUT);
            while (answer.size() < MAX_ANSWER) {
                int count;
                try {
                    count = is.read(buffer, 0, Math.min(buffer.length, MAX_ANSWER - answer.size()));
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (count < 0) {
                    hostClosed = true;
                    break;
                }
                answer.write(buffer, 0, count);
                session.setSoTimeout(ANSWER_GAP);
            }
        } catch (IOException e) {
            logger.e(logName + "exchange with " + sessionAddress + " failed: " + e.getMessage());
            close();
            return RESULT_EXCHANGE_ERROR;
        }

        if (hostClosed) {
            logger.d(logName + "host " + sessionAddress + " closed the session");
            close();
        }
        if (answer.size() == 0) {
            logger.e(logName + "no answer from the host");
            return RESULT_EXCHANGE_ERROR;
        }
        logger.d(logName + "received " + answer.size() + " byte(s)");
        reply.putBytes(SAParam.ID.SAF_FORCED_REQUEST, answer.toByteArray());
        return RESULT_OK;
    }

    private void close() {
        sessionKey = null;
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                logger.e(logName + "close " + sessionAddress + ": " + e.getMessage());
            }
            logger.d(logName + "session to " + sessionAddress + " closed");
            session = null;
            sessionAddress = null;
            lastCloseTime = System.currentTimeMillis();
        }
    }
}
