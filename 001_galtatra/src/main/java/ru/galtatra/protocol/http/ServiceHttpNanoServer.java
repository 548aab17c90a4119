/*
 * Runs an HTTP front end and a device polling loop that share one configuration, one thread pool
 * and one cancel flag. start() stores the parameters, creates the pool if needed, starts the
 * NanoHTTPD server on the configured port and then launches the device loop. Each HTTP request is
 * handled by an ExchangeThreadNano built from its session, while the loop keeps obtaining a device
 * from FactoryCommunication and running an exchange for it on the pool. stop() sets the cancel
 * flag, waits, stops the server, frees communications and shuts the pool down.
 */
package ru.galtatra.protocol.http;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.util.logging.Log;

public class ServiceHttpNanoServer {
    private static final String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();
    private static final int DELAY_SHUTDOWN = 5;
    private static final int DELAY_DEVICE_EXCHANGE = 1000;
    private static final int DELAY_DEVICE_NULL = 10000;
    private static final int DELAY_DEVICE_CANCEL = 1000;

    /**
     * Starts true, so stop() does nothing and no device loop can run until startHttpServer clears
     * it.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(true);

    /**
     * Shared by the static start and stop paths; stop() treats null as "never started".
     */
    static private NanoHTTPDImpl server = null;
    static private Log logger = Log.getInstance();

    /**
     * Volatile because setConfig can replace it while the device loop and request threads are
     * reading it.
     */
    private static volatile ServiceParameters parameters;
    private static ServiceHttpNanoServer instance;
    private static CashierRequest cashierRequest;
    private static ExecutorService executorService = null;

    /**
     * Holds the loop object currently in charge; stop() nulls it and the loop compares it with
     * itself on each pass.
     */
    private static volatile Thread deviceThread;

    private ServiceHttpNanoServer() {
        Thread.setDefaultUncaughtExceptionHandler(new ru.galtatra.threads.UncaughtExceptionHandler());
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Sleeps 2000 ms, twice the loop's 1000 ms future.get slice, so the device loop gets at least
     * one timeout in which to see the flag and close its running exchange before stop() continues.
     * The return value is always true.
     */
    public final boolean cancel() {
        logger.e(this.toString() + " cancel");
        mCancelled.set(true);
        logger.e(getClass().getName() + " cancel");
        try {
            Thread.sleep(DELAY_DEVICE_EXCHANGE * 2);
        } catch (InterruptedException e) {
            logger.e("cancel", e);
        }
        return true;
    }

    static class NanoHTTPDImpl extends NanoHTTPD {
        public NanoHTTPDImpl(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Thread.currentThread().setName("http-" + Thread.currentThread().getId());
            // Each request gets a new ServiceParameters built from the shared one, and call() runs
            // directly on the connection thread, so the response is returned only after the
            // exchange has finished.
            ExchangeThreadNano exchangeThread =
                    new ExchangeThreadNano(executorService, getCopyParameters(), cashierRequest, session);
            SADecoder.DecodeStates result = exchangeThread.call();
            logger.i("ExchangeHttpHandler " + result);

            return exchangeThread.getResponse();
        }
    }

    private void openDevice() {
        try {
            // The object is passed to executorService.execute, so run() executes on a pool thread;
            // the object itself serves as the identity that the loop checks and stop() clears.
            deviceThread = new Thread() {
                @Override
                public void run() {
                    IDevice device = null;
                    Thread.currentThread().setName("local");
                    logger.i(parameters.toString());
                    // A loop left from before a stop ends, even when a new start cleared the flag.
                    while(!isCancelled() && deviceThread == this) {
                        SADecoder.DecodeStates result = null;
                        try {
                            FactoryCommunication fc = FactoryCommunication.getInstance();
                            device = fc.getCommunication(getParameters());
                            // A null device or one that failed init skips the exchange; continue
                            // still runs the finally block, where a null device selects the 10 s
                            // wait and, for COM connections, a port search.
                            if (device == null || !device.isInit()) {
                                if (device != null) {
                                    String str = device.getErrorDescription();
                                    logger.e("Device error"
                                            + (str != null ? str : device.getError().toString()));
                                    device = null;
                                } else {
                                    logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
                                }
                                continue;
                            }
                            ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getParameters(), cashierRequest, device);
                            Future<SADecoder.DecodeStates> future = executorService.submit(exchangeThread);

                            // Waits in 1000 ms slices instead of blocking, so the cancel flag is
                            // rechecked every second; only a result or an exception from get
                            // leaves this loop, and exceptions fall through to the outer catches.
                            while(true) {
                                // принудительное завершение из Serice
                                if (isCancelled() && !exchangeThread.isCancelled()) {
                                    logger.e("future exchangeThread close");
                                    exchangeThread.close();
                                }
                                try {
                                    result = future.get(DELAY_DEVICE_EXCHANGE, TimeUnit.MILLISECONDS);
                                    logger.i("openDevice future get ServiceHttpNanoServer " + result);
                                    break;
                                } catch (TimeoutException e) {
                                }
                            }
                        } catch (InterruptedException e) {
                            logger.e(getClass().getName(), e);
                        } catch (ExecutionException e) {
                            logger.e(getClass().getName(), e);
                        } catch(Exception e) {
                            logger.e(getClass().getName(), e);
                        } finally {
                            try {
                                // Example: a failed acquisition waits 10000 ms before the next
                                // pass; any exchange result waits 1000 ms, since
                                // DELAY_DEVICE_CANCEL and DELAY_DEVICE_EXCHANGE are both 1000.
                                if (device == null) {
                                    Thread.sleep(DELAY_DEVICE_NULL);
                                } else {
                                    if (result == SADecoder.DecodeStates.CANCEL) {
                                        Thread.sleep(DELAY_DEVICE_CANCEL);
                                    } else {
                                        Thread.sleep(DELAY_DEVICE_EXCHANGE);
                                    }
                                }
                                // Only after a failed acquisition on a COM connection is a port
                                // search run with the current parameters, before the next pass
                                // calls getCommunication again.
                                if ((device == null) && (getParameters().getConnection() == DeviceParameters.Connection.COM)) {
                                    Serial.searchCOMPort(getParameters());
                                }
                            } catch (InterruptedException e) {
                                logger.e(getClass().getName(), e);
                            }
                        }
                    }
                    logger.i("openDevice while is isCancelled() = " + isCancelled());
                }
            };
            deviceThread.setDaemon(true);
            executorService.execute(deviceThread);
            logger.e("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
        } catch(Exception e) {
            logger.e(getClass().getName(), e);
        }
    }

    private static ServiceParameters getCopyParameters() {
        return new ServiceParameters(parameters);
    }

    public static synchronized ServiceHttpNanoServer getInstance() {
        if (instance == null) {
            instance = new ServiceHttpNanoServer();
        }

        return instance;
    }

    private static ServiceParameters getParameters() {
        return ServiceHttpNanoServer.parameters;
    }

    /**
     * The same reference returns true without change; any other ServiceParameters replaces the
     * stored one; any other type leaves it untouched and returns false.
     */
    public static boolean setConfig(IParameters param) {
        boolean result = true;
        if (ServiceHttpNanoServer.parameters == param) {
            return result;
        }

        if (param instanceof ServiceParameters) {
            ServiceHttpNanoServer.parameters = (ServiceParameters) param;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A null argument reuses the stored parameters and fails only if none were ever set; the pool
     * is created only when absent, e.g. after stop() has nulled it.
     */
    public static synchronized void start(IParameters param) throws IllegalArgumentException {
        ServiceHttpNanoServer service = ServiceHttpNanoServer.getInstance();

        if (param != null) {
            if (!ServiceHttpNanoServer.setConfig(param)) {
                throw new IllegalArgumentException("bad instance of parameters");
            }
        } else if (ServiceHttpNanoServer.getParameters() == null) {
            throw new IllegalArgumentException("parameters cannot be initialized");
        }
        if (ServiceHttpNanoServer.executorService == null) {
            ServiceHttpNanoServer.executorService = Executors.newCachedThreadPool();
        }
        logger.i("Version 2.0.5.5");
        service.startHttpServer();
    }

    private void startHttpServer() {
        try {
            // Must be cleared before the BindException and IOException paths call stop(), which
            // acts only while the flag is false.
            mCancelled.set(false);
            // The server is built once and rebuilt only when a later start brings another port.
            if (server == null || server.getListeningPort() != getParameters().getServerPort()) {
                server = new NanoHTTPDImpl(getParameters().getServerPort());
            }
            logger.i("Start server " + getParameters().getServerPort());
            try {
                // A failure here is only logged and start goes on, leaving cashierRequest at
                // whatever value it had before.
                cashierRequest = new CashierRequest(ServiceHttpNanoServer.getParameters().getIpAddressGUI());
            } catch (IllegalArgumentException e) {
                logger.e("GUI " + e.getMessage());
            }

            // The server's async runner is given the same pool that runs the device loop and its
            // exchanges.
            server.setAsyncRunner(new BoundRunner(executorService));
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

            openDevice();
        } catch (NullPointerException nptrE) {
            logger.e(this.getClass().getName(), nptrE);
            mCancelled.set(true);
        } catch (BindException bindE) {
            logger.e(this.getClass().getName(), bindE);
            ServiceHttpNanoServer.stop();
            logger.e("HTTP server cannot bind to port! Service stopped.");
        } catch (IOException ioE) {
            logger.e(this.getClass().getName(), ioE);
            ServiceHttpNanoServer.stop();
        }
    }

    /**
     * Acts only when a server exists and the flag is false, so a second stop(), or one before any
     * start, does nothing. The order matters: cancel first so the loop can close its exchange,
     * then stop the server and free communications, and shut the pool down last.
     */
    public static synchronized void stop() {
        ServiceHttpNanoServer service = ServiceHttpNanoServer.getInstance();
        if (service != null && server != null && !service.mCancelled.get()) {
            service.cancel();
            logger.e(service.toString() + " stop");
            if (ServiceHttpNanoServer.deviceThread != null) {
                logger.e("deviceThread " + deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());
                // Nulling this makes the loop's identity check fail on its next pass, even if a
                // later start clears the flag again.
                ServiceHttpNanoServer.deviceThread = null;
            }
            server.stop();
            logger.e("server " + service + " stop OK");
            FactoryCommunication fc = FactoryCommunication.getInstance();
            if (fc != null) {
                fc.freeOpenedCommunications();
                logger.e("FactoryCommunications free'd");
            }
            if (ServiceHttpNanoServer.executorService != null) {
                ServiceHttpNanoServer.executorService.shutdown();
                // A shut-down pool rejects new tasks, so nulling it makes the next start() build a
                // fresh one.
                ServiceHttpNanoServer.executorService = null;
                logger.e("executorService shutdown");
            }
        }
    }
}
