/*
 * Runs a singleton service that answers HTTP requests through an embedded NanoHTTPD server and,
 * for non-IP connections, keeps a background loop that repeatedly opens a device and runs one
 * exchange with it. start stores the configuration, creates the shared cached thread pool, loads
 * confirm operations from cod.dat in the user home folder when confirmation is on, then starts the
 * HTTP server and the device loop. Every HTTP request and every device session is served by an
 * ExchangeThreadNano that shares the pool, the cashier request source and the static
 * confirm-operation list. stop cancels the loop, frees communications, waits for the pool to end,
 * saves confirm operations and stops the server.
 */
package ru.galtatra.protocol.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Основной класс
 *
 * На основе HTTP принимает запросы и обслуживает обмен с устройством
 *
 */
@SuppressWarnings("ConstantConditions")
public class ServiceHttpNanoServer {
    private static final String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();
    /** Локальный список подтверждаемых операций */
    private static LinkedList<ConfirmOperationData> confirmOperationsData = new LinkedList<>();
    private static final int DELAY_SHUTDOWN            = 5;
    /**
     * Milliseconds slept after a device exchange that ended with a result other than CANCEL or
     * DEVICE_BUSY, including a null result left by an exception.
     */
    private static final int DELAY_DEVICE_EXCHANGE     = 1000;
    /**
     * Milliseconds slept when no usable device was obtained or the exchange reported DEVICE_BUSY.
     */
    private static final int DELAY_DEVICE_NULL         = 10000;
    private static final int DELAY_DEVICE_CANCEL       = 1000;

    /**
     * Starts true, so stop does nothing until startHttpServer clears it; the device loop runs only
     * while it stays false.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(true);
    /**
     * Cleared when the server starts and set again only at the very end of a full stop.
     */
    private final AtomicBoolean mStopped = new AtomicBoolean(true);
    /**
     * Reused across restarts; its port is read only when it is first created.
     */
    private static NanoHTTPDImpl server = null;
    @SuppressWarnings("StaticVariableOfConcreteClass")
    private static final Log logger = Log.getInstance();
    /**
     * Параметры конфигурации
     */
    private static volatile ServiceParameters parameters;
    private static ServiceHttpNanoServer instance;
    /** Место источник запросов на сервер */
    private static CashierRequest cashierRequest;
    /** Пул exchange thread */
    private static ExecutorService executorService = null;
    /**
     * Never started as its own thread: it is handed to executorService.execute, so its run method
     * executes on a pool worker, and currentThread() inside it is that worker.
     */
    private static Thread deviceThread;

    /**
     * Installs a JVM-wide default uncaught exception handler; getInstance builds the instance
     * once, so this happens once.
     */
    private ServiceHttpNanoServer() {
        Thread.setDefaultUncaughtExceptionHandler(new ru.galtatra.threads.UncaughtExceptionHandler());
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean isStopped() {
        return mStopped.get();
    }

    public final void setStopped(boolean value) {
        mStopped.set(value);
    }

    /**
     * Once set, the device loop ends and stop skips its shutdown steps until startHttpServer
     * clears the flag again.
     */
    private void cancel() {
        logger.e(LOG_TAG + " cancel");
        mCancelled.set(true);
    }

    /**
     * Основной цикл драйвера
     */
    private void openDevice() {
        try {
            deviceThread = new Thread() {
                @Override
                public void run() {
                    IDevice device = null;
                    currentThread().setName("local");
                    logger.i(parameters.toString());
                    String lastError = "";
                    // Обмен с устройством ведётся, если соединение не по IP
                    if (DeviceParameters.Connection.IP != getParameters().getConnection()) {
                        // Each pass asks the factory for a device, runs one exchange to
                        // completion, then sleeps in the finally block before the next pass.
                        while (!isCancelled()) {
                            DecodeStates result = null;
                            try {
                                FactoryCommunication fc = FactoryCommunication.getInstance();
                                device = fc.getCommunication(getParameters());
                                // Если устройство создано и инициализировано
                                if (device != null && device.isInit()) {
                                    // The device session gets the shared parameters object itself,
                                    // whereas HTTP requests get a fresh object from
                                    // getCopyParameters.
                                    final ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getParameters(), cashierRequest, device, confirmOperationsData);
                                    Future<DecodeStates> future = executorService.submit(exchangeThread);

                                    // Waits on the future in one-second slices instead of
                                    // blocking, so a cancellation is noticed within about a second
                                    // and the running exchange is closed; the loop leaves only
                                    // when get returns or throws something other than a timeout.
                                    do {
//                                        Это нужно для работы при закрытии сервиса
                                        if (isCancelled() && !exchangeThread.isCancelled()) {
                                            logger.d("future exchangeThread close");
                                            exchangeThread.close();
                                        }
                                        try {
                                            // If the exchange threw, get throws
                                            // ExecutionException, which the outer catch logs, and
                                            // result stays null.
                                            result = future.get(1, TimeUnit.SECONDS);
                                            break;
                                        } catch (TimeoutException ignore) {
                                        }
                                    } while (true);
                                    logger.v("openDevice " + result);
                                } else {
                                    if (device != null) {
                                        String errorDescription = device.getErrorDescription();
                                        // Falls back to the error code's text when the device
                                        // gives no description.
                                        String errorText = (errorDescription != null) ? errorDescription : device.getError().toString();
                                        // A repeated identical error is logged at verbose level,
                                        // so the error log shows only changes.
                                        if (errorText.equals(lastError)) {
                                            logger.v("Device error" + errorText);
                                        } else {
                                            lastError = errorText;
                                            logger.e("Device error" + errorText);
                                        }
                                        // Clearing the device makes the finally block take the
                                        // long delay and, for COM with auto search, look for a
                                        // port.
                                        device = null;
                                    } else {
                                        logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
                                    }
                                }
                            } catch (InterruptedException intE) {
                                // During shutdown an interruption is expected, so it is logged and
                                // cancels the loop only when cancel was not already requested.
                                if (!isCancelled()) {
                                    logger.e(LOG_TAG, intE);
                                    cancel();
                                }
                            } catch (Exception e) {
                                logger.e(LOG_TAG, e);
                            } finally {
                                try {
                                    // Если устройства ещё нет или оно не создалось
                                    if (device == null) {
                                        // Delay choice: no device gives 10000 ms; result CANCEL
                                        // gives no sleep; DEVICE_BUSY gives 10000 ms; anything
                                        // else, for example a null result after an exception,
                                        // gives 1000 ms.
                                        sleep(DELAY_DEVICE_NULL);
                                    } else if (result != DecodeStates.CANCEL) {
                                        if (result == DecodeStates.DEVICE_BUSY) {
                                            sleep(DELAY_DEVICE_NULL);
                                        } else {
                                            sleep(DELAY_DEVICE_EXCHANGE);
                                        }
                                    }
                                    if (device == null) {
                                        // Port search runs only when no device was obtained, the
                                        // connection is COM and auto search is enabled.
                                        if (getParameters().getConnection() == DeviceParameters.Connection.COM) {
                                            if (parameters.isAutoSearch()) {
                                                Serial.searchCOMPort(getParameters());
                                            }
                                        }
                                    }
                                } catch (InterruptedException intE) {
                                    if (!isCancelled()) {
                                        logger.e(LOG_TAG, intE);
                                        cancel();
                                    }
                                } catch (FileNotFoundException e) {
                                    logger.e(LOG_TAG, e);
                                }
                            }
                        }
                        logger.i("openDevice while is " + "isCancelled() = " + isCancelled());
                    } else {
                        // For an IP connection no device loop runs and the task returns at once.
                        logger.i("Start without listener");
                    }
                }
            };
            deviceThread.setDaemon(true);
            // Runs the loop body on a pool thread, so stop's wait for pool termination also waits
            // for this loop to end.
            executorService.execute(deviceThread);
            logger.v("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
        } catch (Exception e) {
            logger.e(LOG_TAG, e);
        }
    }

    /**
     * Builds a new ServiceParameters from the shared one for each HTTP request.
     */
    private static ServiceParameters getCopyParameters() {
        return new ServiceParameters(parameters);
    }

    /**
     * Lazily creates the singleton; synchronized so concurrent first calls build only one
     * instance.
     */
    public static synchronized ServiceHttpNanoServer getInstance() {
        if (instance == null) {
            instance = new ServiceHttpNanoServer();
        }
        return instance;
    }

    private static ServiceParameters getParameters() {
        return parameters;
    }

    /**
     * Returns true without change when the same object is already stored, including null when
     * nothing is stored yet; any other IParameters type returns false and leaves the stored value
     * as is.
     */
    public static boolean setConfig(IParameters param) {
        if (parameters == param) {
            return true;
        } else if (param instanceof ServiceParameters) {
            parameters = (ServiceParameters) param;
            return true;
        }
        return false;
    }

    /**
     * A null argument reuses the stored configuration and throws only when none was ever set; the
     * pool is created only when a previous stop has not left one.
     */
    public static synchronized void start(IParameters param) throws IllegalArgumentException {
        ServiceHttpNanoServer service = getInstance();
        if (param != null) {
            if (!setConfig(param)) {
                throw new IllegalArgumentException("bad instance of parameters");
            }
        } else {
            if (getParameters() == null) {
                throw new IllegalArgumentException("parameters cannot be initialized");
            }
        }
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        // Loaded before the server starts, so the first request and device exchange already see
        // the stored confirm operations.
        if (parameters.isConfirm()) {
            ConfirmOperationData.loadConfirms(new File(Utils.getUserHomeFolder(), "cod.dat"), confirmOperationsData);
        }
        logger.i("Version 2.0.12.2");
        service.startHttpServer();
    }

    /** Стартуем HTTP сервер */
    private void startHttpServer() {
        try {
            // Already running: a second server.start would hit the bound port and stop the service.
            if (server != null && server.isAlive()) {
                return;
            }
            // Cleared before the server starts so the device loop does not exit at once and stop
            // is able to act.
            mCancelled.set(false);
            mStopped.set(false);
            if (server == null) {
                // A later start with a different configured port keeps the server bound to the
                // first port.
                server = new NanoHTTPDImpl(getParameters().getServerPort());
            }
            logger.i("Start server " + getParameters().getServerPort());
            // Выполняем задачу по созданию места источника запросов
            try {
                // If the GUI address is rejected, cashierRequest keeps its previous value, null on
                // first start, and the server still starts.
                cashierRequest = new CashierRequest(getParameters().getIpAddressGUI());
            } catch (IllegalArgumentException iae) {
                logger.e("GUI " + iae.getMessage());
            }
            server.setAsyncRunner(new BoundRunner(executorService));
            // The false argument makes NanoHTTPD's listening thread non-daemon, so it keeps the
            // JVM alive until stop.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            // Reached only when the server started; an IOException skips the device loop.
            openDevice();
        } catch (NullPointerException nptrE) {
            logger.e(LOG_TAG, nptrE);
        } catch (BindException bindE) {
            logger.e(LOG_TAG, bindE);
            // stop does its full shutdown here because mCancelled was just cleared, which also
            // shuts down and nulls the pool.
            stop();
            logger.e("HTTP server cannot bind to port! Service stopped.");
        } catch (IOException ioE) {
            logger.e(LOG_TAG, ioE);
        }
    }

    /**
     * Acts only when a server exists and no cancel has happened yet, so repeated calls are
     * harmless. Cancelling first lets the device loop close its exchange; communications are freed
     * before waiting on the pool.
     */
    public static synchronized void stop() {
        ServiceHttpNanoServer service = getInstance();
        if (service != null && server != null && !service.mCancelled.get()) {
            service.cancel();
            logger.e(service.toString() + " stop");
            if (deviceThread != null) {
                logger.e("deviceThread " + deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());
            }
            FactoryCommunication fc = FactoryCommunication.getInstance();
            if (fc != null) {
                fc.freeOpenedCommunications();
                logger.v("FactoryCommunications free'd");
            }
            if (executorService != null) {
                executorService.shutdown();
                try {
                    // Waits without limit, logging each second, until the device loop and all
                    // request tasks have finished.
                    while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                        logger.d("Service shutdown wait...");
                    }
                } catch (InterruptedException e) {
                    logger.e("executorService", e);
                }
                // Nulled so the next start creates a new pool, since a shut-down executor cannot
                // accept tasks.
                executorService = null;
                logger.v("executorService shutdown");
            }
            // Saved once the pool has ended, so changes made by the last exchanges are kept.
            if (parameters.isConfirm()) {
                ConfirmOperationData.saveConfirms(new File(Utils.getUserHomeFolder(), "cod.dat"), confirmOperationsData);
            }
            // Stopped only after confirm operations are saved.
            server.stop();
            logger.e("server " + service + " stop OK");
            service.setStopped(true);
        }
    }

    /**
     * Serves each request on the calling thread; the exchange decodes the session and builds the
     * response itself.
     */
    static class NanoHTTPDImpl extends NanoHTTPD {
        NanoHTTPDImpl(int port) {
            super(port);
        }
        @Override
        public Response serve(IHTTPSession session) {
            // Names the request thread by its id so log lines can be told apart.
            Thread.currentThread().setName("http-" + Thread.currentThread().getId());
            ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getCopyParameters(), cashierRequest, session, confirmOperationsData);
            // call runs directly rather than through the pool, so this request thread blocks until
            // the exchange finishes.
            DecodeStates result = exchangeThread.call();
            logger.i("ExchangeHttpHandler " + result);
            return exchangeThread.getResponse();
        }
    }
}
