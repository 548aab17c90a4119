/*
 * Runs one request against a device and reports the outcome as a DecodeStates value, either for an
 * HTTP session served by NanoHTTPD or for a local device connection. In HTTP mode, GET returns a
 * status page and POST parses the body into SA parameters, opens the device through
 * FactoryCommunication and runs an exchange. Any other method gets an error page. exchange() takes
 * a PosExchange from FactoryExchange, runs it on the shared ExecutorService and polls its Future
 * once a second, so that close() and the configured timeout can cancel it. The current PosExchange
 * is shared with other threads under syncObj, and generateResponse turns each outcome into an HTML
 * or XML reply.
 */
package ru.galtatra.protocol.http;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static ru.galtatra.protocol.sa.SADecoder.DecodeStates.DEVICE_ERROR;
import static ru.galtatra.protocol.sa.SADecoder.DecodeStates.ERROR;
import static ru.galtatra.protocol.sa.SADecoder.DecodeStates.FIELD_ERROR;
import static ru.galtatra.util.Utils.defaultCharset;
import static ru.galtatra.util.Utils.getCurrentFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SADecoder.DecodeStates;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;

/**
 * The caller submits this as a Callable and, after call() returns, reads getResponse(), which is
 * set only in HTTP mode. close() only raises a flag; a running exchange sees it at its next
 * one-second poll.
 */
class ExchangeThreadNano implements Callable<DecodeStates>, Closeable {
    /**
     * A non-null session selects the HTTP branch of call(); when it is null, the local branch uses
     * iDevice instead.
     */
    private IHTTPSession httpSession;
    private IParameters parameters;
    private ExecutorService executorService;
    private IDevice iDevice;
    /**
     * Written by exchange() and read from other threads through getPosExchange(), so both accesses
     * lock syncObj.
     */
    private PosExchange posExchange;
    private FactoryExchange factoryExchange;

    private Object syncObj = new Object();
    private static Log logger = Log.getInstance();
    private CashierRequest cashierRequest;
    /**
     * Set by close() and read by isCancelled() inside the polling loop of exchange().
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Set only by the local constructor, where call() uses it to rename the worker thread.
     */
    private String name;
    /**
     * Left null in local mode; each HTTP branch of call() assigns it.
     */
    private Response response;
    /**
     * Resolved against getCurrentFolder() to find the XML files used when a POST has no body.
     */
    private static final String TEST_FOLDER = File.separator + ".." + File.separator + "test" + File.separator;

    /**
     * HTTP constructor
     *
     * @param executorService ExecutorService
     * @param parameters      IParameters
     * @param cashierRequest  cashierRequest
     * @param session         IHTTPSession
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest, IHTTPSession session) {
        // The private constructor checks the executor and parameters first, so their
        // NullPointerException comes before the session check.
        this(executorService, parameters, cashierRequest);
        if (session == null) {
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName() + " constructor exception HttpSession is null");
        }
        this.httpSession = session;
    }

    /**
     * Local connection constructor
     *
     * @param executorService ExecutorService
     * @param parameters      IParameters
     * @param cashierRequest  cashierRequest
     * @param iDevice         IDevice
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest, IDevice iDevice) {
        this(executorService, parameters, cashierRequest);
        // The name is set before the null check, but a null device still aborts construction.
        name = "local";
        if (iDevice == null) {
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName() + " constructor exception IDevice is null");
        }
        this.iDevice = iDevice;
    }

    private ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest) {
        factoryExchange = FactoryExchange.getInstance();
        if (executorService == null || parameters == null) {
            // The message lists each null argument; with both null it reads "... constructor
            // exception ExecutorService is null IParameters is null". A null cashierRequest is
            // accepted.
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName()
                    + " constructor exception " + (executorService == null ? "ExecutorService is null " : "") + (parameters == null ? "IParameters is null" : ""));
        }
        this.parameters = parameters;
        this.executorService = executorService;
        this.cashierRequest = cashierRequest;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public DecodeStates call() {
        // The favicon path and the exchange call are the only HTTP paths that change result; the
        // other outcomes are carried only by response.
        DecodeStates result = DecodeStates.OK;
        try {
            if (httpSession != null) {
                StringBuilder builder = new StringBuilder();
                SAParam saParam;
                SAParam saParamResponse;
                Map<String, String> headers = httpSession.getHeaders();
                logger.d(httpSession.getUri().toString());
                for (String headerName : headers.keySet()) {
                    logger.i(headerName + " = " + headers.get(headerName));
                }
                // Favicon requests get a 404 page and DATA_ERROR and return at once, before the
                // connection-close step at the end of call().
                if (httpSession.getUri().toString().contains("favicon.ico")) {
                    builder.append("<h1>404 ").append("favicon.ico").append("</h1>");
                    response = newFixedLengthResponse(Status.NOT_FOUND, "text/html", builder.toString());
                    result = DecodeStates.DATA_ERROR;
                    return result;
                } else {
                    InputStream is;
                    switch (httpSession.getMethod()) {
                        case GET: {
                            // GET is a status probe: it answers 200 with ACTIVE when the factory
                            // reports an active exchange, and 404 with WORK otherwise.
                            if (factoryExchange.getStateExchange(PosExchange.Status.ACTIVE)) {
                                builder.append("<h1>").append(PosExchange.Status.ACTIVE).append("</h1>");
                                response = newFixedLengthResponse(Status.OK, "text/html", builder.toString());
                            } else {
                                builder.append("<h1>").append(PosExchange.Status.WORK).append("</h1>");
                                response = newFixedLengthResponse(Status.NOT_FOUND, "text/html", builder.toString());
                            }
                            break;
                        }
                        case POST: {
                            is = httpSession.getInputStream();
                            int count = 0;
                            if (is != null) {
                                byte b[] = new byte[1024 * 1024];
                                // The body, at most 1 MiB, is read up to its Content-Length, as it
                                // may come in several packets. Without a body (no or zero
                                // Content-Length) nothing is read, as a read would wait for the
                                // socket timeout, and a test XML file is loaded instead.
                                // testGUI.xml is used when the URI contains "test",
                                // testconnection.xml otherwise.
                                String length = headers.get("content-length");
                                count = (length == null || length.trim().equals("0")) ? 0 : is.read(b);
                                // Example: with Content-Length 3000 and a first read of 1460
                                // bytes, the loop keeps reading until count reaches min(3000,
                                // 1048576) = 3000 or a read returns 0 or -1. A first read of -1
                                // makes count negative, which is then handled as no body.
                                for (int n; count > 0 && count < Math.min(Long.parseLong(length.trim()), b.length)
                                        && (n = is.read(b, count, b.length - count)) > 0; ) {
                                    count += n;
                                }
                                if (count > 0) {
                                    is = new ByteArrayInputStream(b, 0, count);
                                    // The whole 1 MiB buffer is decoded, and trim() drops the
                                    // trailing zero bytes because they are below U+0020.
                                    logger.i("HTTP body: " + (new String(b, defaultCharset()).trim()));

                                } else if (httpSession.getUri().toString().contains("test")) {
                                    logger.d("test data from " + getCurrentFolder() + TEST_FOLDER + "testGUI.xml");
                                    is = new FileInputStream(getCurrentFolder() + TEST_FOLDER + "testGUI.xml");
                                } else {
                                    logger.d("test data from " + getCurrentFolder() + TEST_FOLDER + "testconnection.xml");
                                    is = new FileInputStream(getCurrentFolder() + TEST_FOLDER + "testconnection.xml");
                                }
                            }
                            try {
                                Request request = new Request();
                                ServiceParameters sParameters;
                                if (this.parameters instanceof ServiceParameters) {
                                    sParameters = (ServiceParameters) parameters;
                                }
                                // Only DeviceParameters can drive an exchange; any other
                                // IParameters gets an ERROR page.
                                if (this.parameters instanceof DeviceParameters) {
                                    DeviceParameters dParameters = (DeviceParameters) parameters;
                                    request.setParameters(dParameters);
                                    saParam = request.getSAParam(is);
                                    saParamResponse = new SAParam();
                                    // An empty parse result gives a FIELD_ERROR page without
                                    // touching the device.
                                    if (!saParam.isEmpty()) {
                                        FactoryCommunication fc = FactoryCommunication.getInstance();
                                        IDevice device = fc.getCommunication(dParameters);
                                        // The device has to exist and report isInit() before an
                                        // exchange is attempted; otherwise a DEVICE_ERROR page
                                        // names the port or address.
                                        if (device != null && device.isInit()) {
                                            // result is the PosExchange error state.
                                            // generateResponse sends XML when saParamResponse was
                                            // filled and an HTML page named after the state
                                            // otherwise.
                                            result = exchange(device, dParameters, saParam, saParamResponse, httpSession.getInputStream());
                                            logger.i(builder.toString());
                                            response = generateResponse(saParamResponse, result, builder);
                                        } else {
                                            builder = new StringBuilder("<h1>Can't open device ");
                                            switch (dParameters.getConnection()) {
                                                case COM:
                                                    builder.append(dParameters.getComPort());
                                                    break;
                                                case IP:
                                                    builder.append(dParameters.getIpAddress());
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The device's error description is escaped because it
                                            // is embedded in HTML; String.valueOf turns a null
                                            // description into "null".
                                            if (device != null) builder.append(escapeHtml(String.valueOf(device.getErrorDescription())));
                                            builder.append("</h1>");
                                            response = generateResponse(null, DEVICE_ERROR, builder);
                                        }
                                    } else {
                                        // No heading tags are needed here, since generateResponse
                                        // prefixes the state name as an h1.
                                        builder = new StringBuilder("ERROR. SA data is empty");
                                        logger.e("<h1>ERROR. SA data is empty</h1>");
                                        response = generateResponse(null, FIELD_ERROR, builder);
                                    }
                                } else {
                                    logger.e("ERROR prarameters");
                                    builder = new StringBuilder("<h>ERROR prarameters.</h>");
                                    response = generateResponse(null, DecodeStates.ERROR, builder);
                                }
                            } catch (CommunicationException e) {
                                logger.e("CommunicationException Error", e);
                                builder = new StringBuilder("<h>ERROR. " + escapeHtml(String.valueOf(e)) + "</h>");
                                response = generateResponse(null, DEVICE_ERROR, builder);
                            } catch (Exception e) {
                                logger.e("Request Error", e);
                                builder = new StringBuilder("<h>ERROR. Request Error</h>");
                                response = generateResponse(null, FIELD_ERROR, builder);
                            }
                            break;
                        }
                        // Methods other than GET and POST get an ERROR page.
                        default:
                            logger.e("Request Error");
                            builder = new StringBuilder("<h>ERROR. Request Error</h>");
                            response = generateResponse(null, DecodeStates.ERROR, builder);
                            break;
                    }
                }
            } else {
                SAParam saParamResponse = new SAParam();
                if (name != null) {
                    // The name becomes, for example, "local-42"; exchange() passes the current
                    // thread name to SADecoder, so the rename has to happen first.
                    Thread.currentThread().setName(name + "-" + Thread.currentThread().getId());
                }
                if (parameters instanceof DeviceParameters) {
                    // The exchange runs with a new DeviceParameters built from the given one. Its
                    // timeout is set to 0, which exchange() treats as no deadline and leaves at
                    // Long.MAX_VALUE.
                    DeviceParameters dParameters = new DeviceParameters((DeviceParameters) parameters);
                    try {
                        logger.e("local connection ");
                        dParameters.setTimeout(0);
                        // A null saParam leaves the PosExchange with whatever parameters it
                        // already holds.
                        result = exchange(iDevice, dParameters, null, saParamResponse);
                        logger.e("local connection " + result);
                    } catch (Exception e) {
                        logger.e(getClass().getName(), e);
                        // On failure, the error of the last published PosExchange is reported, or
                        // ERROR if none was created.
                        result = getExchangeState();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException comes from reading the body or opening a test file; the client gets
            // an ERROR page.
            logger.e("Error", e);
            result = getExchangeState();
            StringBuilder builder = new StringBuilder("<h>ERROR. Unknown Error</h>");
            response = generateResponse(null, DecodeStates.ERROR, builder);
        }
        if (response != null) {
            // closeConnection(true) has NanoHTTPD close the socket after the reply instead of
            // keeping it alive.
            response.closeConnection(true);
        }
        return result;
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". The
     * input must not be null, which callers ensure with String.valueOf.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private Response generateResponse(SAParam saResponse, DecodeStates result, StringBuilder builder) {
        Status status;
        // Only OK maps to HTTP 200; every other state, including TIMEOUT and DEVICE_BUSY, maps to
        // 404.
        if (result == DecodeStates.OK) {
            status = Status.OK;
        } else {
            status = Status.NOT_FOUND;
        }
        ByteArrayOutputStream osResp;
        String mimeType;
        // With no SA data, the body is HTML: an h1 with the state, the builder text, a line
        // separator, then the XML response built for the state. For example, FIELD_ERROR with
        // "ERROR. SA data is empty" gives "<h1>FIELD_ERROR</h1>ERROR. SA data is empty" followed
        // by that XML.
        if (saResponse == null || saResponse.isEmpty()) {
            ru.galtatra.xml.Response saRsp = new ru.galtatra.xml.Response(result);
            mimeType = "text/html; charset=" + defaultCharset();
            osResp = saRsp.getResponse();
            // Inserting at index 0 in reverse order builds "<h1>" + state + "</h1>" ahead of the
            // existing text.
            builder.insert(0, "</h1>").insert(0, result.toString()).insert(0, "<h1>").append(System.lineSeparator());
            ByteArrayOutputStream osBuff = new ByteArrayOutputStream();
            byte buff[];
            try {
                buff = String.valueOf(builder).getBytes();
                osBuff.write(buff, 0, buff.length);
                buff = osResp.toByteArray();
                osBuff.write(buff, 0, buff.length);
                osResp.close();
            } catch (Exception ignored) {
            }
            osResp = osBuff;
        } else {
            // With SA data, the body is only the XML built from the device reply.
            ru.galtatra.xml.Response saRsp = new ru.galtatra.xml.Response(saResponse);
            mimeType = "text/xml; charset=" + defaultCharset();
            osResp = saRsp.getResponse();
        }
        // The bytes are decoded only for the debug log. The reply carries the raw bytes with their
        // exact length, so NanoHTTPD sends a fixed Content-Length.
        byte[] respByteArray = osResp.toByteArray();
        String strOut = new String(respByteArray, Utils.defaultCharset());
        logger.d(strOut);

        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(respByteArray), respByteArray.length);
    }

    /**
     * Used in local mode, where no request stream is passed to the exchange.
     */
    private DecodeStates exchange(IDevice device, DeviceParameters dParameters, SAParam saParam, SAParam saParamResponse) throws Exception, IOException {
        return exchange(device, dParameters, saParam, saParamResponse, null);
    }

    private DecodeStates exchange(IDevice device, DeviceParameters dParameters, SAParam saParam, SAParam saParamResponse, InputStream inputStream) throws Exception, IOException {
        SAParam buffsaParam;
        SADecoder saDecoder = null;
        PosExchange exchange = null;
        // Long.MAX_VALUE means no deadline. A positive timeout in seconds becomes an absolute time
        // in milliseconds; for example, 30 seconds at clock 1000000 gives 1030000.
        long timeout = Long.MAX_VALUE;
        if (device != null) {
            saDecoder = new SADecoder(device, dParameters, Thread.currentThread().getName());
            if (dParameters.getTimeout() > 0)
                timeout = System.currentTimeMillis() + dParameters.getTimeout() * 1000;
            // When the factory returns null, DEVICE_BUSY is returned and no exchange runs.
            exchange = factoryExchange.getExchange(device);
            if (exchange != null) {
                boolean isTimeout = false;
                if (saParam != null) exchange.setParameters(saParam);
                exchange.setCashierRequest(cashierRequest);
                exchange.setSADecoder(saDecoder);
                exchange.setInputStream(inputStream);
                // The notification stays subscribed for the whole run and is unsubscribed in the
                // finally block whatever the outcome.
                PosExchangeNotification pen = new PosExchangeNotification();
                pen.subscribe(exchange);
                // The exchange is published before it starts, so getPosExchange() and
                // getExchangeState() can see it while it runs.
                setPosExchange(exchange);
                Future<SAParam> future;
                try {
                    // start() is called on the exchange before it is submitted to run as a
                    // Callable on the shared executor.
                    getPosExchange().start();
                    future = executorService.submit(getPosExchange());
                    buffsaParam = null;
                    // poll once a second so cancellation and timeout are checked while waiting
                    while (true) {
                        // Cancellation is requested only while the exchange is running. On the
                        // deadline it is first made cancelable and then cancelled, and the timeout
                        // is remembered for the final state.
                        if (!getPosExchange().isStop()) {
                            if (isCancelled()) getPosExchange().cancel();
                            if (timeout < System.currentTimeMillis()) {
                                getPosExchange().setCancelable(true);
                                getPosExchange().cancel();
                                isTimeout = true;
                            }
                        }
                        try {
                            // get() waits at most one second; a TimeoutException only restarts the
                            // loop, which ends when the future completes with a value or throws.
                            buffsaParam = future.get(1, TimeUnit.SECONDS);
                            logger.d("future.isDone() = " + future.isDone());
                            if (null != buffsaParam && !buffsaParam.isEmpty()) {
                                // Results are copied into the caller's saParamResponse, because
                                // the caller reads the reply from that object.
                                buffsaParam.copy(saParamResponse);
                            }
                            break;
                        } catch (TimeoutException ignored) {
                        }
                    }
                } catch (CommunicationException | InterruptedException | ExecutionException e) {
                    logger.e(getClass().getName(), e);
                } finally {
                    logger.d("posExchange.stop() " + saDecoder.name);
                    // The exchange is always stopped. An exchange ending in DEVICE_BUSY is removed
                    // from the factory, and a timeout then overrides its error with TIMEOUT.
                    getPosExchange().stop();
                    if (getPosExchange().getError() == DecodeStates.DEVICE_BUSY) {
                        factoryExchange.delete(getPosExchange());
                    }
                    if (isTimeout) getPosExchange().setError(DecodeStates.TIMEOUT);
                    pen.unsubscribe();
                }
                // Callers receive the exchange's final error state, such as OK or TIMEOUT.
                return getPosExchange().getError();
            } else {
                return DecodeStates.DEVICE_BUSY;
            }
        } else {
            return DecodeStates.DEVICE_ERROR;
        }
    }

    /**
     * Locks syncObj so that other threads see the exchange most recently set by exchange().
     */
    public PosExchange getPosExchange() {
        synchronized (syncObj) {
            return posExchange;
        }
    }

    private void setPosExchange(PosExchange exchange) {
        synchronized (syncObj) {
            posExchange = exchange;
        }
    }

    /**
     * Falls back to ERROR when no exchange has been published yet.
     */
    private DecodeStates getExchangeState() {
        PosExchange tmp = getPosExchange();
        return (tmp != null) ? tmp.getError() : ERROR;
    }

    @Override
    public void close() throws IOException {
        // Only the flag is set; an exchange that is running is cancelled at its next poll, within
        // about a second.
        mCancelled.set(true);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
