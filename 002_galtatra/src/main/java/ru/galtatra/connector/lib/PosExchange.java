/*
 * Runs one request to a POS terminal as a background AsyncTask, over a USB, TCP or Bluetooth link
 * chosen by the public constructor. Each public constructor checks its arguments, builds the link,
 * resets the shared result state in initDevice and starts the task at once, so a caller only
 * constructs the object and waits for IAsynHandler callbacks. doInBackground sends the request,
 * then keeps reading packets and answering wait, custom and cashier packets until a final reply or
 * an error, and stores the outcome in mResult and mResponse under sync. A process-wide
 * ConfirmOperationData record carries terminal id and slip details from one exchange into the next
 * request, and it is rewritten after each exchange. onPostExecute reports the result to the
 * handler and then closes the link.
 */
package ru.galtatra.connector.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.net.SocketAddress;

import ru.galtatra.communication.android.Bluetooth;
import ru.galtatra.communication.android.TcpClient;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.connector.utils.Utils;

public class PosExchange extends CommonPosExchange {
    /**
     * Each log level carries a fixed integer code, 0 to 3, returned by getValue.
     */
    public enum LogMode {
        DISABLED(0),
        ERROR(1),
        ADVANCED(2),
        DEBUG(3);

        private final int value;
        private LogMode(int v) {
            this.value = v;
        }
        public int getValue() {
            return this.value;
        }
    }
    /**
     * Parameter Id
     */
    public enum ParameterId {
        CONNECT_TIMEOUT,
        RECEIVE_TIMEOUT,
        ACK_TIMEOUT,
        ACK_COUNT,
        LOG_MODE,
        CALLING_ACTIVITY,
        CALLING_CONTEXT,
        FILE_PATH,
        IP_ADDRESS_GUI,
        FRAGMENT_MANAGER
    }

    /**
     * addDCInfo writes this value, together with SAVersion, into the SAF_MODELNO tag of the
     * request.
     */
    public static final String Version = "2.0.18.0";
    private static final String SAVersion = "2";

    /**
     * Перечисление результатов исполнения операции
     */
    public enum Result {
        /**
         * Обработка запроса
         */
        PROCESSING,
        /**
         * Операция выполнена
         */
        DONE,
        /**
         * Ошибка
         */
        ERROR,
        /**
         * Bluetooth-адаптер не найден
         */
        BT_ADAPTER_NOT_FOUND,
        /**
         * Bluetooth-адаптер выключен
         */
        BT_ADAPTER_DISABLED,
        /**
         * Отсутствуют спаренные BT-устройства
         */
        BT_NOT_PAIRED_DEVICES,
        /**
         * Bluetooth-устройство не найдено в списке спаренных
         */
        BT_DEVICE_NOT_FOUND,
        /**
         * Ошибка установки соединения с устройством
         */
        DEVICE_CONNECT_ERROR,
        /**
         * Ошибка отправки данных
         */
        SEND_ERROR,
        /**
         * Ошибка поиска конца принятого пакета
         */
        READ_ERROR,
        /**
         * Negative результат проверки хэша (crc)
         */
        NAK_ERROR,
        /**
         * Ошибка проверки хэша (crc)
         */
        CRC_ERROR,
        /**
         * Ошибка в структуре принятого пакета
         */
        PACKET_ERROR,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_ERROR;
    }
    /**
     * Перечисление текущих состояний обработки запроса
     */
    public enum Progress {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        SENDING,    // Передача данных
        RECEIVING;  // Прием данных
    }

    /**
     * Both callbacks arrive through AsyncTask's onProgressUpdate and onPostExecute, so they run on
     * the main thread; OnDone comes once per completed exchange, before the link is closed, and is
     * not called after a cancel.
     */
    public interface IAsynHandler {
        void OnProgress(Progress state);
        void OnDone(Result result);
    }

    /**
     * Static, so one record is shared by every instance in the process; it is loaded from storage
     * only while still null, and each doInBackground replaces it.
     */
    private static ConfirmOperationData confirmOperationData = null;

    /**
     * Nothing in this class changes it, so confirmation handling is always on.
     */
    private boolean confirmOperation = true;
    private IAsynHandler handler = null;
    private CashierRequest cashierRequest = null;

    /**
     * Boxed Integer constants are compared with equals against the Integer read from the packet,
     * because == on two Integer objects would compare references.
     */
    private final static Integer WAIT_PACKET = SAOperation.SAO_WAIT.getValue();
    private final static Integer CASHIER_REQUEST = SAOperation.SAO_FORCED_REQUEST.getValue();
    private final static Integer CUSTOM_COMMAND = SAOperation.SAO_CUSTOMIZED.getValue();

    /**
     * Common setup for every public constructor: builds the cashier request helper from the GUI
     * address and fragment manager held in Config, and loads the stored confirmation record on
     * first use.
     */
    private PosExchange () {
        super();

        SocketAddress ip = Config.getIpAddressGUI();
        FragmentManager fragmentManager = Config.getFragmentManager();
        cashierRequest = new CashierRequest(fragmentManager, ip);
        Utils.e("2.0.18.0");

        if (confirmOperation) {
            if (confirmOperationData == null) {
                confirmOperationData = ConfirmOperationData.loadConfirmOperation();
            }
        }
    }

    /**
     * The task is started from inside the constructor, so Config parameters such as the GUI
     * address must be set before any constructor is called.
     */
    public PosExchange(
            Context context,
            SAParam saParam,
            IAsynHandler asyncHandler) throws IllegalArgumentException, SecurityException {
        this();

        checkSAParam(saParam);
        // USB-соединение
        mCommunication = USBFactory.getCommunication(context, null);
        initDevice(asyncHandler);
        startExchange(saParam);
    }

    public PosExchange(
            String ipAddress, int ipPort,
            SAParam saParam,
            IAsynHandler asyncHandler) throws IllegalArgumentException {
        this();

        checkSAParam(saParam);
        if ((ipAddress == null) || ipAddress.isEmpty()) {
            Utils.e("ipAddress parameter not valid");
            throw new IllegalArgumentException("ipAddress parameter not valid");
        }
        // The port must lie in 1..65535; for example 0 or 70000 throws before any link is built.
        if ((ipPort <= 0) || (ipPort > 0x0000FFFF)) {
            Utils.e("ipPort parameter not valid");
            throw new IllegalArgumentException("ipPort parameter not valid");
        }
        // IP соединение
        Utils.a("PosExchange " + ipAddress + String.format(":%d", ipPort));
        mCommunication = new TcpClient(ipAddress, ipPort);
        initDevice(asyncHandler);
        startExchange(saParam);
    }

    public PosExchange(
            String bluetooth,
            SAParam saParam,
            IAsynHandler asyncHandler) throws IllegalArgumentException, SecurityException {
        this();

        checkSAParam(saParam);
        if ((bluetooth == null) || bluetooth.isEmpty()) {
            Utils.e("bluetooth parameter not valid");
            throw new IllegalArgumentException("bluetooth parameter not valid");
        }
        // BlueTooth соединение
        mCommunication = Bluetooth.getBluetooth(bluetooth);
        initDevice(asyncHandler);
        startExchange(saParam);
   }
    /**
     * Читает значение параметра
     *
     * @param parameterID - идентификатор параметра.
     * @return значение параметра
     * @throws IllegalArgumentException - неверный идентификатор параметра
     */
    public static int GetParameter(ParameterId parameterID) throws IllegalArgumentException {
        return Config.GetParameter(parameterID);
    }

    /**
     * Очищает журнал.
     */
    public static void LogClear() {
        Utils.LogClear();
    }

    /**
     * Посылает журнал в обменный ящик.
     *
     * @param recipients - массив адресатов
     * @throws IOException ошибка создания файла
     */
    public static void LogToEmail(String[] recipients) throws IOException {
        Utils.LogToEmail(recipients);
    }

    /**
     * Записывает журнал в файл.
     *
     * @param fileName - Полный путь имя файла
     * @throws IOException ошибка создания файла
     */
    public static void LogToFile(String fileName) throws IOException {
        Utils.LogToFile(fileName);
    }
    /**
     * Заносит значение параметра.
     *
     * @param parameterID - идентификатор параметра
     * @param value       - значение
     */
    public static void SetParameter(ParameterId parameterID, Object value) throws IllegalArgumentException {
        Config.SetParameter(parameterID, value);
    }

    /**
     * A null or empty request is rejected before any link is created or any task started.
     */
    private void checkSAParam(SAParam saParam) throws IllegalArgumentException {
        if ((saParam == null) || saParam.isEmpty()) {
            Utils.e("SAParam parameter not valid");
            throw new IllegalArgumentException("SAParam parameter not valid");
        }
    }

    @Override
    protected Result doInBackground(SAParam... params) {
        Utils.d("doInBackground started");
        Result result = Result.ERROR;
        // Kept so the confirmation record can still be written with the request's terminal id when
        // no response arrives.
        String requestTerminalId = null;
        try {
            SAParam sap = new SAParam();

            if (!params[0].isEmpty()) {
                requestTerminalId = params[0].getString(SAParam.ID.SAF_TERMINAL_ID);
                addDCInfo(params[0]);
                // Only a request that names a terminal gets the two confirmation fields: the slip
                // number and response status stored by the previous exchange, or "0" and "0" when
                // no record exists.
                if (confirmOperation) {
                    if (params[0].isEmpty(SAParam.ID.SAF_TERMINAL_ID) == false) {
                        Utils.e("confirmOperationData is " + String.valueOf(confirmOperationData));
                        if (confirmOperationData != null) {
                            params[0].putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, confirmOperationData.slipNumber);
                            params[0].putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, confirmOperationData.termResponseStatus);
                        } else {
                            params[0].putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, "0");
                            params[0].putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, "0");
                        }
                    }
                }
                // A failed first send skips the read loop, and the exchange ends with that send's
                // result.
                Result rc = send(params[0]);
                if (rc == Result.DONE) {
                    // One CustomCommand serves every custom packet of this exchange and is
                    // released after the loop.
                    CustomCommand cc = new CustomCommand();
                    // WAIT packets, custom modes 16, 17 and 18, and cashier requests keep the loop
                    // going. Any other operation id leaves result as DONE with that packet in sap
                    // as the response. A failed recv or reply ends the loop with its error.
                    while (!isCancelled()) {
                        result = recv(sap);
                        if (result == Result.DONE) { // Пакет принят
                            Integer operationID = sap.getInteger(SAParam.ID.SAF_OPER_ID);
                            if (operationID != null) {
                                if (WAIT_PACKET.equals(operationID)) { // Ожидание завершения обработки
                                    Utils.d("Wait packet");
                                } else if (CUSTOM_COMMAND.equals(operationID)) {
                                    // Обработка кастомных комманд
                                    String cmdMode = sap.getString(SAParam.ID.SAF_CMD_MODE2);
                                    if (cmdMode != null) {
                                        // Modes "16", "17" and "18" are run locally and their
                                        // answer is sent back; any other mode leaves the loop with
                                        // result DONE, so the custom packet becomes the response.
                                        if (cmdMode.equals("16") || cmdMode.equals("17") || cmdMode.equals("18")) {
                                            Result customResult = send(cc.Execute(sap));
                                            if (customResult != Result.DONE) {
                                                result = customResult;
                                                break;
                                            }
                                        } else { // Не поддерживаемая команда
                                            break;
                                        }
                                    } else {
                                        // With no mode present, the packet is only logged and the
                                        // loop reads the next packet.
                                        Utils.e("CustomCommand.Execute: " + SAParam.ID.SAF_CMD_MODE2.toString() + " is empty.");
                                    }
                                } else if (CASHIER_REQUEST.equals(operationID)) {
                                    // The cashier dialog works on its own request and response
                                    // objects, apart from sap, which the next recv fills again.
                                    SAParam responseParam = new SAParam();
                                    SAParam requestParam = new SAParam();

                                    sap.copy(requestParam);
                                    try {
                                        cashierRequest.start(requestParam, responseParam);
                                        result = send(responseParam);
                                        if (result != Result.DONE) {
                                            break;
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Utils.e("Error GUI data " + e.getMessage());
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    cc.Release();
                } else {
                    result = rc;
                }
            }           // !params[0].isEmpty()
            // Written under sync because onPostExecute reads the response on the main thread
            // through GetResponse. Example: send DONE, recv a wait packet, recv a packet whose
            // operation id is a sale, so result is DONE and mResponse is that packet.
            synchronized (sync) {
                mResult = result;
                if (result == Result.DONE) {
                    mResponse = sap;
                } else {
                    mResponse = null;
                }
            }
        } // try
        catch (Exception e) {
            // After an exception the exchange ends in ERROR; mResponse keeps null from initDevice.
            Utils.d("Error ");
            StackTraceElement[] stackTraceElements = e.getStackTrace();

            for (StackTraceElement ste : stackTraceElements) {
                Utils.e(ste.toString());
            }
            result = Result.ERROR;
            synchronized (sync) {
                mResult = result;
            }
        }

        // The old record is deleted before the new one is saved. With a response, its terminal id
        // and SAF_SETT_CRED_VOID_CNT are stored with status "1"; without one, the request terminal
        // id is stored with "0" and "0". Empty values are normalised: a reply with terminal id ""
        // and slip "" gives (null, "0", "1").
        if (confirmOperation) {
            if (confirmOperationData != null) {
                ConfirmOperationData.deleteConfirmOperation();
            }
            if (mResponse != null) {
                String termID = mResponse.getString(SAParam.ID.SAF_TERMINAL_ID);
                String slipNumber = mResponse.getString(SAParam.ID.SAF_SETT_CRED_VOID_CNT);
                Utils.e("Gets tid slip " + termID + " " + slipNumber );
                confirmOperationData = new ConfirmOperationData(
                        (termID != null && !termID.isEmpty()) ? termID : null,
                        (slipNumber != null && !slipNumber.isEmpty()) ? slipNumber : "0",
                        "1");
            } else {
                if ((requestTerminalId != null) && requestTerminalId.isEmpty()) {
                    requestTerminalId = null;
                }
                confirmOperationData = new ConfirmOperationData(requestTerminalId, "0", "0");
            }
            ConfirmOperationData.saveConfirmOperation(confirmOperationData);
        }

        Utils.d("doInBackground finished");
        return result;
    }   //  doInBackground

    /**
     * Throws when the constructor could not build a link. Otherwise it resets mResult to
     * PROCESSING and clears mResponse, so a poll during the exchange sees no stale response, and
     * it sets the ConfirmOperationData file path before doInBackground saves to it.
     */
    private void initDevice(IAsynHandler asyncHandler) {
        if (mCommunication != null) {
            mCommunication.init();

            handler = asyncHandler;
            ConfirmOperationData.setFilePath(Utils.getFilePath());
            synchronized (sync) {
                mResult = Result.PROCESSING;
                mResponse = null;
            }

        } else {
            Utils.e("Device not valid");
            throw new IllegalArgumentException("Device not valid");
        }
    }

    private void startExchange (SAParam saParam) {
        Utils.d("Build.VERSION.SDK_INT: " + Integer.toString(Build.VERSION.SDK_INT));
        // From HONEYCOMB on, plain execute runs tasks one after another, so the thread pool
        // executor is used to let exchanges run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, saParam);
        } else {
            execute(saParam);
        }
    }
    /**
     * Appends a connector tag to SAF_MODELNO for the listed operations and for custom modes "20"
     * and "21", and returns whether it did. A missing or non-numeric operation id throws
     * NumberFormatException, which is caught, so the request stays unchanged and false is
     * returned.
     */
    private boolean addDCInfo(SAParam sap) {
        boolean result = false;
        try {
            // SAOperation.valueOf(int) maps unknown codes to SAO_NULL, which falls through to
            // default.
            SAOperation saOperation = SAOperation.valueOf(Integer.parseInt(sap.getString(SAParam.ID.SAF_OPER_ID)));
            switch (saOperation) {
                case SAO_SALE:
                case SAO_CASH:
                case SAO_REFUND:
                case SAO_COMPLETE:
                case SAO_MAIL_ORDER:
                case SAO_RETURN:
                case SAO_SERVICES:
                case SAO_SETTLEMENT:
                case SAO_PAYMENT:
                    result = true;
                    break;

                case SAO_CUSTOMIZED:
                    String modeCmd = sap.getString(SAParam.ID.SAF_CMD_MODE2);
                    if ("20".equals(modeCmd) || "21".equals(modeCmd)) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }

            if (result) {
                String modelNO = sap.getString(SAParam.ID.SAF_MODELNO);
                if (modelNO == null || modelNO.isEmpty()) {
                    modelNO = "CON:SW:DCA" + ';' + PosExchange.Version + ';' + "SA:" + ';' + PosExchange.SAVersion + ';';
                } else {
                    modelNO += '^' + "CON:SW:DCA" + ';' + PosExchange.Version + ';' + "SA:" + ';' + PosExchange.SAVersion + ';';
                }
                sap.putString(SAParam.ID.SAF_MODELNO, modelNO);
            }

        } catch (NumberFormatException e) {
        }
        return result;
    }

    @Override
    protected Result connect() {
        Result result = Result.ERROR;

        publishProgress(Progress.CONNECTING);
        if (!mCommunication.open()) {
            mCommunication.getError();
            switch (mCommunication.getDeviceType()) {
                case USBTYPE:
                    result = Result.USB_DEVICE_ERROR;
                    break;
                case BLUETOOTHTYPE:
                    result = Result.BT_DEVICE_NOT_FOUND;
                    break;
                case TCPIPTYPE:
                    result = Result.DEVICE_CONNECT_ERROR;
                    break;

                case NONETYPE:
                default:
                    result = Result.ERROR;
                    break;
            }
            publishProgress(Progress.DISCONNECTING);
        } else {
            // Reads and throws away whatever bytes are already waiting on the link, in 1024-byte
            // chunks, until read returns zero or less, so old data is not taken as part of the
            // reply.
            byte[] rcvBuffer = new byte[1024];
            Utils.d("Clear buffer");
            while (mCommunication.read(rcvBuffer) > 0) {
                ;
            }
            publishProgress(Progress.CONNECTED);
            result = Result.DONE;
        }
        return result;
    }

    @Override
    protected void disconnect() {
        Utils.a("PosExchange disconnecting");
        publishProgress(Progress.DISCONNECTING);
        endOfTransmission();
        mCommunication.close();
        mCommunication.destroy();
        Utils.a("PosExchange disconnected");
        publishProgress(Progress.DISCONNECTED);
    }

    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so this is the only place the
     * link gets closed in that case.
     */
    protected void onCancelled() {
        Utils.a("PosExchange Cancelled");
        disconnect();
    }

    /**
     * The handler sees the result while the link is still open, and only then is the link closed.
     */
    protected void onPostExecute(Result result) {
        Utils.a("PosExchange.Result " + result.toString());
        if (result == Result.DONE) {
            Utils.a("PosExchange.response", GetResponse());
        }
        if (handler != null) {
            handler.OnDone(result);
        }
        Utils.d("onPostExecute disconnect");
        disconnect();
    }

    // Выводит промежуточный результат работы операции.
    protected void onProgressUpdate(Progress... state) {
        if (handler != null) {
            handler.OnProgress(state[0]);
        }
    }
}
