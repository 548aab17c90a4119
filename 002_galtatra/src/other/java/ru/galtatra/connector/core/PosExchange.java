/*
 * Runs one exchange with a payment terminal through an SADecoder. start() initialises and opens
 * the device. call() sends the request parameters, or only listens when none were given, then
 * loops on received packets until a final response, a cancel or an error. stop() sends EOT, joins
 * the cashier GUI thread and closes the device. Cashier-input requests go to a CashierRequest,
 * which runs on a separate thread and sends its reply back through the decoder. A session marked
 * WAIT in Sessions by confirm() makes the next start() skip opening the device and the next call()
 * only resend the request.
 */
package ru.galtatra.connector.core;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import ru.galtatra.common.models.TerminalFunctionality;
import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.communication.notification.ISubscriber;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.XMLCommon;

public class PosExchange implements Callable<SAParam>, INotification {

    /**
     * Set by check() when no parameters were supplied, so call() listens for a terminal command
     * without sending first; setSAData clears it.
     */
    private boolean waitCommand = false;

    /**
     * Gates cancel(); stop() resets it to true.
     */
    private AtomicBoolean cancelable = new AtomicBoolean(true);
    /**
     * Records that a cancel or a notification reached this exchange. The receive loop itself
     * watches the decoder's own cancelled flag.
     */
    private AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Set once the request has been sent or a packet received; stop() sends EOT only when it is
     * set.
     */
    private AtomicBoolean exchange = new AtomicBoolean(false);
    /**
     * Makes the teardown in stop() run at most once.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);

    /**
     * Outcome of call(), also written by start() on a device failure. stop() treats any value
     * other than OK as a reason to tear down.
     */
    private DecodeStates error = DecodeStates.OK;

    private static Log logger = Log.getInstance();
    private static Sessions sessions = Sessions.getInstance();

    private SADecoder saDecoder;
    private SAParam saParameters;
    private InputStream inputStream;
    private CashierRequest cashierRequest;
    private Status workStatus;
    private String threadName;

    private ISubscriber subscriber;

    /**
     * Sessions treats an empty ID as absent, so until a real ID is set isWait stays false and
     * confirm() stores nothing.
     */
    private String sessionID = "";
    /**
     * Only its sign matters here: a positive value together with a WAIT session makes start()
     * return without opening the device.
     */
    private int confirmTimeout;
    /**
     * Appended to the connector tag only for settlement requests and only when positive.
     */
    private long timeout;

    /**
     * Most recent cashier GUI thread; it is joined before a new one starts and again in stop().
     */
    Thread processGuiThread;

    public enum Status {
        INIT, WORK, ACTIVE, END
    }

    /**
     * Captures the creating thread's name; call() later renames the worker thread to that name
     * plus its own id, e.g. "main" and id 17 give "main-17".
     */
    public PosExchange() {
        threadName = Thread.currentThread().getName();
        logger.d(this.getClass().getSimpleName() + " method: create PosExchange threadName = " + threadName);
        this.workStatus = Status.INIT;
    }

    public PosExchange(SADecoder saDecoder) {
        this();
        this.setSADecoder(saDecoder);
    }

    /**
     * The exception message names each null argument. An empty SAParam is rejected with a
     * NullPointerException as well.
     */
    public PosExchange(SAParam saData, SADecoder saDecoder) {
        this();
        if (saData == null || saDecoder == null) {
            String message = "";
            message += (saData == null) ? SAParam.class.getSimpleName() + " is null. " : "";
            message += (saDecoder == null) ? SADecoder.class.getSimpleName() + " is null. " : "";
            throw new NullPointerException(message);
        } else {
            if (!saData.isEmpty()) {
                this.saParameters = saData;
                this.saDecoder = saDecoder;
            } else {
                throw new NullPointerException(SAParam.class.getSimpleName() + " is Empty. ");
            }
        }
    }


    /**
     * Precondition for call(): the decoder must be set. Missing parameters switch the exchange to
     * listen-only mode rather than failing.
     */
    private void check() {
        if (this.saDecoder == null) {
            throw new NullPointerException(SADecoder.class.getSimpleName() + " is null. ");
        }
        if (this.saParameters == null) {
            waitCommand = true;
        }
    }

    /**
     * The result carries the terminal's final packet when the exchange ends OK. On the resend,
     * error and CANCEL paths it is returned empty, and the outcome is left in getError().
     */
    @Override
    public SAParam call() {
        check();
        Thread.currentThread().setName(this.threadName + "-" + Thread.currentThread().getId());
        logger.d(this.getClass().getSimpleName() + " method: call");
        DecodeStates result = DecodeStates.ERROR;
        SAParam saResponse = new SAParam();
        try {
            // A confirmed session only sends the stored parameters once and marks the session END,
            // without reading any reply.
            if (Sessions.isWait(this.getSessionID())) {
                logger.v("WAIT CONFIRMATION send SA");
                result = this.saDecoder.sendSA(saParameters);
                logger.i("sessions.setEnd");
                Sessions.setEnd(this.getSessionID());
            } else {
                setStatus(Status.WORK);
                if (this.waitCommand) {
                    logger.d("wait command from terminal");
                    // Seeds the loop with OK so that exchange() enters its receive loop at least
                    // once.
                    result = DecodeStates.OK;
                    result = this.exchange(result, saResponse);
                } else if (this.saDecoder.isCashierRequest(this.saParameters)) {
                    // ввод данных терминал через АРМ кассира.
                    SAParam responseParam = new SAParam();
                    // Cashier input requested by the caller is handled synchronously on this
                    // thread. An IllegalArgumentException is only logged, and the error is still
                    // set to OK.
                    try {
                        this.cashierRequest.start(this.saParameters, responseParam);
                    } catch (IllegalArgumentException ex) {
                        logger.e("Error GUI data", ex);
                    }
                    setError(DecodeStates.OK);
                    return responseParam;
                } else {
                    // The local functionality lookup runs only off Android, or on Android O and
                    // later, where java.nio.file.Paths is available.
                    if (Utils.getOSType() != Utils.OSType.ANDROID || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // With the decoder's functionality flag set and these two field values,
                        // the reply is built from terminalfunctionality.xml in the install folder
                        // without contacting the terminal. For example, functionalities A and B
                        // with model "M1" give SAF_MODELNO "M1^FAN:A;B;".
                        if (saDecoder.getParameters().isFlagFunc() &&
                                Objects.equals(saParameters.getString(SAParam.ID.SAF_OPER_ID), "26") &&
                                Objects.equals(saParameters.getString(SAParam.ID.SAF_PROCESSING_FLAG), "2")) {
                            File file = Paths.get(Utils.getInstallFolder(), "terminalfunctionality.xml").toFile();
                            try (InputStream in = new FileInputStream(file)) {
                                TerminalFunctionality data = XMLCommon.deserializeXml(in, TerminalFunctionality.class);
                                saParameters.copy(saResponse);
                                if (data != null && data.getFunctionalities() != null && data.getFunctionalities().size() > 0) {
                                    String temp = "FAN:" + String.join(";", data.getFunctionalities()) + ";";
                                    String modelNo = saParameters.getString(SAParam.ID.SAF_MODELNO);
                                    modelNo = ((modelNo != null) ? (modelNo + "^") : "") + temp;
                                    saResponse.putString(SAParam.ID.SAF_MODELNO, modelNo);
                                    setError(DecodeStates.OK);
                                    return saResponse;
                                } else throw new IOException("File is empty");
                            } catch (JAXBException | IOException e) {
                                logger.e(" File: terminalfunctionality.xml. Error: " + e.getMessage());
                            }
                        }
                    }
                    // Tags the request before sending; the same SAParam object is modified in
                    // place.
                    addDCInfo(saParameters);
                    result = this.saDecoder.sendSA(saParameters);
                    // After a successful send the exchange counts as active, the decoder stops
                    // waiting for a custom command, and the replies are read.
                    if (result == DecodeStates.OK) {
                        this.setExchange(true);
                        this.setStatus(Status.ACTIVE);
                        this.saDecoder.setWaitCustomCommand(false);
                        result = this.exchange(result, saResponse);
                    } else {
                        logger.e("error send packet");
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a null cashierRequest, ends with ERROR; the response is not
            // filled.
            logger.e("PosExchange call error ", ex);
            result = DecodeStates.ERROR;
        }
        setError(result);
        return saResponse;
    }

    /**
     * Adds a connector tag to SAF_MODELNO for the listed operations, and for customized ones whose
     * SAF_CMD_MODE2 is "20" or "21". An existing value is kept and joined with "^". A null or
     * non-numeric operation id raises NumberFormatException inside parseInt, which is swallowed,
     * leaving the data unchanged and returning false.
     */
    private boolean addDCInfo(SAParam data) {
        boolean res = false;
        try {
            SAOperation operation = SAOperation.valueOf(Integer.parseInt(
                    data.getString(SAParam.ID.SAF_OPER_ID)));
            switch (operation) {
                case SAO_SALE:
                case SAO_CASH:
                case SAO_REFUND:
                case SAO_COMPLETE:
                case SAO_MAIL_ORDER:
                case SAO_RETURN:
                case SAO_SERVICES:
                case SAO_SETTLEMENT:
                case SAO_PAYMENT: {
                    res = true;
                    break;
                }
                case SAO_CUSTOMIZED: {
                    String cmd = data.getString(SAParam.ID.SAF_CMD_MODE2);
                    if (cmd != null) {
                        if (cmd.equals("20") || cmd.equals("21")) {
                            res = true;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            if (res) {
                String modelNo = data.getString(SAParam.ID.SAF_MODELNO);
                String text = "CON:SW:DCS;";
                text += "2.0.12.2";
                text += ";SA:;2;";
                if (operation == SAOperation.SAO_SETTLEMENT) {
                    if (timeout > 0) text += timeout + ";";
                }
                modelNo = (modelNo != null && !modelNo.isEmpty()) ? (modelNo + "^" + text) : text;
                data.putString(SAParam.ID.SAF_MODELNO, modelNo);
            }
        } catch (NumberFormatException ignored) {
        }
        return res;
    }

    /**
     * Receives packets into one reused buffer while the decoder is not cancelled and the result
     * stays OK. Wait packets, executable custom commands and cashier requests are acknowledged and
     * the loop continues. Any other packet, including a custom command that is not executable,
     * ends the loop as the final response.
     */
    private DecodeStates exchange(DecodeStates result, SAParam saResponse) {
        SAParam saBuffer = new SAParam();
        // Registered on the decoder only for the duration of this loop, then detached and
        // released.
        CustomCommand comm = new CustomCommand(this);
        this.saDecoder.setCustomCommand(comm);
        while (!this.saDecoder.isCancelled() && result == DecodeStates.OK) {
            try {
                result = this.saDecoder.receiveSA(saBuffer);
                logger.d("SADecoder receiveSA returns " + result + " " + this.saDecoder.name);
                if (result == DecodeStates.OK) {
                    if (logger.isLoggable(Log.LogLevel.DEBUG)) {
                        logger.d("Receive" + saBuffer.toString());
                    }
                    this.setExchange(true);
                    this.setStatus(Status.ACTIVE);
                    if (this.saDecoder.isCommand(saBuffer)) {
                        if (this.saDecoder.isWaitPacket(saBuffer)) {
                            logger.d("Wait packet");
                            // The ACK keeps the terminal waiting without ending the exchange.
                            this.saDecoder.sendACK();
                            continue;
                        } else if (this.saDecoder.isCustomCommand(saBuffer)) {
                            this.saDecoder.sendACK();
                            if (this.saDecoder.isCustomCommandExecute(saBuffer)) {
                                // The command's own result replaces the result, so a failure here
                                // also ends the loop.
                                result = this.saDecoder.executeCustomCommand(saBuffer);
                                logger.d("execute CustomCommand");
                                continue;
                            }
                        } else if (this.saDecoder.isCashierRequest(saBuffer)) {
                            this.saDecoder.sendACK();
                            final SAParam responseParam = new SAParam();
                            // The GUI thread gets its own copy: the next receiveSA refills saBuffer.
                            final SAParam requestParam = new SAParam();
                            saBuffer.copy(requestParam);
                            try {
                                if (processGuiThread != null) {
                                    // Signals the previous GUI thread to stop and joins it, so
                                    // only one cashier dialog runs at a time. An interrupted join
                                    // is caught by the outer handler and ends the loop with ERROR.
                                    cashierRequest.setCondition(false);
                                    if (processGuiThread != null) {
                                        processGuiThread.join();
                                    }
                                }

                                // The GUI thread sends its own reply through the decoder while
                                // this loop keeps receiving packets.
                                processGuiThread = new Thread() {
                                    @Override
                                    public void run() {
                                        Thread.currentThread().setName("cashier-" + Thread.currentThread().getId());
                                        cashierRequest.start(requestParam, responseParam);
                                        if (saDecoder != null) saDecoder.sendSA(responseParam, false);
                                    }
                                };
                                processGuiThread.start();
                            } catch (IllegalArgumentException ex) {
                                logger.e("Error GUI data", ex);
                            }
                            continue;
                        }
                    }
                    // any other packet is the final response
                    break;
                }
            } catch (Exception ex) {
                // Any exception turns the result into ERROR, which ends the loop on its next
                // check.
                result = DecodeStates.ERROR;
                logger.e(this.getClass().getName(), ex);
            }
        }
        logger.d("saDecoder.isCancelled() = " + this.saDecoder.isCancelled());
        // A cancel seen with an OK result is reported as CANCEL. A non-OK result is kept as it is,
        // and the buffer is copied out only for a real final response.
        if (this.saDecoder.isCancelled() && result == DecodeStates.OK) {
            result = DecodeStates.CANCEL;
        } else if (result == DecodeStates.OK) {
            saBuffer.copy(saResponse);
            logger.d("response");
        }
        this.saDecoder.setCustomCommand(null);
        comm.release();
        return result;
    }

    public DecodeStates getError() {
        synchronized (this.error) {
            return this.error;
        }
    }

    public boolean isCancelable() {
        return cancelable.get();
    }

    private boolean isExchange() {
        return exchange.get();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable.set(cancelable);
    }

    public void setError(DecodeStates error) {
        synchronized (error) {
            this.error = error;
        }
    }

    private void setExchange(boolean exchange) {
        this.exchange.set(exchange);
    }

    /**
     * A null argument is ignored and keeps the current mode. An empty one throws, and a non-empty
     * one turns off listen-only mode.
     */
    public void setSAData(SAParam saData) {
        if (saData != null) {
            if (!saData.isEmpty()) {
                this.saParameters = saData;
                this.waitCommand = false;
            } else {
                throw new NullPointerException(SAParam.class.getSimpleName() + " is Empty. ");
            }
        }
    }

    /**
     * With a pending confirmation the device is left alone, since call() will only resend.
     * Otherwise init and then open must both succeed; on failure the mapped error is stored and a
     * CommunicationException is thrown with the device's description.
     */
    public void start() throws Exception {
        if (this.getConfirmTimeout() > 0 && Sessions.isWait(this.getSessionID())) {
            return;
        }
        if (!this.saDecoder.init()) {
            String msg = this.saDecoder.getDeviceErrorDescription();
            error = CommunicationException.getTypeError(this.saDecoder.getDeviceError(), msg);
            throw new CommunicationException(msg);
        }
        if (!this.saDecoder.open()) {
            String msg = this.saDecoder.getDeviceErrorDescription();
            error = CommunicationException.getTypeError(this.saDecoder.getDeviceError(), msg);
            throw new CommunicationException(msg);
        }

    }

    /**
     * Tears down only once, and only when a cancel is requested, the exchange never left INIT, or
     * the error is not OK. A stop(false, ...) after a successful call() does nothing.
     * cashierRequest and the subscriber are used here without a null check, so both must have been
     * set beforehand.
     */
    public void stop(boolean cancel, boolean releaseDevice) {
        if (!isStop.get() && (cancel || this.getStatus() == Status.INIT || error != DecodeStates.OK)) {
            if (this.isExchange()) {
                // EOT is sent only if the request went out or a packet arrived.
                this.saDecoder.sendEOT(releaseDevice);
            }
            try {
                cashierRequest.setCondition(false);
                if (processGuiThread != null) {
                    processGuiThread.join();
                }
            } catch (InterruptedException ignored) {
                logger.e("Error close Pos GUI connection");
            }
            this.saDecoder.close();
            isStop.set(true);
            this.setStatus(Status.END);
            this.setCancelable(true);
            subscriber.unsubscribe();
        }
    }

    public boolean isStop() {
        return isStop.get();
    }

    /**
     * Rejects null with a NullPointerException naming SADecoder.
     */
    public void setSADecoder(SADecoder saDecoder) {
        if (saDecoder != null) {
            this.saDecoder = saDecoder;
        } else {
            String message = "";
            message += (saDecoder == null) ? SADecoder.class.getSimpleName() + " is null. " : "";
            throw new NullPointerException(message);
        }
    }

    public void setCashierRequest(CashierRequest cashierRequest) {
        this.cashierRequest = cashierRequest;
    }

    public Status getStatus() {
        synchronized (this.workStatus) {
            return this.workStatus;
        }
    }

    private void setStatus(Status workStatus) {
        synchronized (this.workStatus) {
            this.workStatus = workStatus;
        }
    }

    /**
     * Has an effect only while cancelable. The decoder's cancel ends the receive loop, which then
     * reports CANCEL when the last result was OK.
     */
    public void cancel() {
        if (this.isCancelable()) {
            this.saDecoder.cancel();
            logger.d(this.saDecoder.getClass().getSimpleName() + " canceled " + this.saDecoder.name);
            this.cancel.set(true);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Same effect as cancel() but ignores the cancelable flag.
     */
    @Override
    public void notification() {
        logger.d(this.getClass().getSimpleName() + " notification ");
        this.saDecoder.cancel();
        logger.d(this.saDecoder.getClass().getSimpleName() + " canceled " + this.saDecoder.name);
        this.cancel.set(true);
    }

    /**
     * Marks the session WAIT, so the next start() skips opening the device and the next call()
     * resends the request and ends the session. The ACK is sent only when a decoder is present.
     */
    public void confirm() {
        Sessions.setWait(this.sessionID);
        if (saDecoder != null) saDecoder.sendACK();
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Null or empty IDs are ignored, keeping the current one.
     */
    public void setSessionID(String SID) {
        if (!Utils.isNullOrEmpty(SID)) {
            this.sessionID = SID;
        }
    }

    public int getConfirmTimeout() {
        return confirmTimeout;
    }

    public void setConfirmTimeout(int confirmTimeout) {
        this.confirmTimeout = confirmTimeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Takes the session ID and confirm timeout only when send-data control is enabled and no
     * session ID is set yet. The timeout is taken only when positive. The argument must not be
     * null.
     */
    public void setParameters(DeviceParameters deviceParameters) {
        if (deviceParameters.isControlSendData() &&
                Utils.isNullOrEmpty(this.getSessionID())) {
            this.setSessionID(deviceParameters.getSessionID());
            this.setConfirmTimeout(deviceParameters.getControlSendDataTimeout());
        }
        if (deviceParameters.getTimeout() > 0) {
            this.setTimeout(deviceParameters.getTimeout());
        }
    }

    public boolean isCancelled() {
        return this.cancel.get();
    }

    /**
     * Unsubscribes any previous subscriber before subscribing this exchange, so notification() is
     * driven by one subscriber at a time. A null argument throws on subscribe.
     */
    public void setNotification(ISubscriber subscriber) {
        if (this.subscriber != null) this.subscriber.unsubscribe();
        this.subscriber = subscriber;
        this.subscriber.subscribe(this);
    }
}
