/*
 * Runs one cashier prompt for an SAParam request and fills an SAParam response. It either sends
 * the request as XML over a socket and parses the XML reply, or shows a PosGUI dialog through a
 * FragmentManager and waits for its OnResult callback. start() presets the response and chooses
 * the path by which constructor argument is non-null. Both paths end with setResponse, which turns
 * the code in SAF_FORCED_REQUEST into SAF_RESULT. In the dialog path, the caller thread, a worker
 * from the shared static pool and the callback coordinate through the running flag and the outData
 * buffer.
 */
package ru.galtatra.connector.lib;

import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.connector.posgui.PosGUI;
import ru.galtatra.connector.posgui.PosGUIData;
import ru.galtatra.connector.posgui.xml.GUIXmlDialog;
import ru.galtatra.connector.utils.Utils;

public class CashierRequest implements PosGUI.IDialogResult {

    /**
     * In milliseconds. Divided by 1000, it is the default card timeout of 30 seconds; the connect
     * timeout applies only to the socket path.
     */
    public static final int DEFAULT_READ_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_CONN_TIMEOUT = 20 * 1000;

    private FragmentManager manager;
    SocketAddress address;
    private static ExecutorService executorService = null;
    private AtomicBoolean running = new AtomicBoolean(false);
    private SAParam outData = new SAParam();
    private PosGUI posGUI = null;
    SAParam response;
    SAParam request;

    /**
     * Codes a dialog may return in SAF_FORCED_REQUEST. setResponse matches whole values only, so
     * dataYes, dataCancel, dataNo or a combined code such as 0x21 (33) leave the result unchanged.
     */
    final int dataUnknown = 0x00000000;
    final int dataOK = 0x00000001;
    final int dataYes = 0x00000002;
    final int dataCancel = 0x00000004;
    final int dataNo = 0x00000008;
    final int dataTimeout = 0x00000010;
    final int dataEscape = 0x00000020;
    final int dataError = 0x00000040;

    /**
     * A null argument leaves that field null. In start() address takes priority over manager, and
     * with both null only the preset fields are written. The pool is static and is created by the
     * first instance.
     */
    public CashierRequest(FragmentManager manager, SocketAddress address) {
        if (null != manager) {
            this.manager = manager;
        }

        if (null != address) {
            this.address = address;
        }
        if (null == executorService) {
            executorService = Executors.newCachedThreadPool();
        }
    }

    /**
     * запуск вывода и ввода данных
     *
     * @param request  - исходящие данные
     * @param response - входящие данные
     */
    public synchronized void start(SAParam request, SAParam response) {
        // Throws NullPointerException for a null or empty request or a null response; any earlier
        // content of response is cleared.
        if (null == request || request.isEmpty() || null == response) {
            throw new NullPointerException("Incorrect request or response");
        }
        this.request = request;
        this.response = response;

        if (!response.isEmpty()) {
            response.clear();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Socket socket = null;
        // Seconds, as SAF_CARD_TIMEOUT is.
        Integer timeout = DEFAULT_READ_TIMEOUT / 1000;
        // A missing or non-positive mode is set to 1 in the request itself, then echoed into
        // response.
        if (request.isEmpty(SAParam.ID.SAF_CMD_MODE1) || request.getInteger(SAParam.ID.SAF_CMD_MODE1) < 1)
            request.putInteger(SAParam.ID.SAF_CMD_MODE1, 1);

        response.putString(SAParam.ID.SAF_OPER_ID, request.getString(SAParam.ID.SAF_OPER_ID));
        response.putString(SAParam.ID.SAF_STAN, request.getString(SAParam.ID.SAF_STAN));
        response.putString(SAParam.ID.SAF_TERMINAL_ID, request.getString(SAParam.ID.SAF_TERMINAL_ID));
        response.putInteger(SAParam.ID.SAF_CMD_MODE1, request.getInteger(SAParam.ID.SAF_CMD_MODE1));


        response.putString(SAParam.ID.SAF_RESULT, "0");
        response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");

        // Example: SAF_CARD_TIMEOUT "60" gives 60; a non-numeric value is logged and the 30-second
        // default stays.
        if (!request.isEmpty(SAParam.ID.SAF_CARD_TIMEOUT))
            try {
                timeout = Integer.valueOf(request.getString(SAParam.ID.SAF_CARD_TIMEOUT));
            } catch (NumberFormatException e) {
                Utils.e("Field " + SAParam.ID.SAF_CARD_TIMEOUT + "has wrong format");
            }

        if (address != null) {
            try {
                // Example with 60 s: the socket read timeout and the polling deadline are both
                // 65000 ms, and connect may take up to 20000 ms.
                timeout *= 1000;
                GUIXmlDialog.saToXmlDialog(baos, request);
                socket = new Socket();
                socket.setSoTimeout(timeout + 5000);
                socket.connect(address, DEFAULT_CONN_TIMEOUT);
                socket.getOutputStream().write(baos.toByteArray());
                long exit = System.currentTimeMillis() + timeout + 5000;
                boolean answered = false;

                while (socket.isConnected() && !socket.isClosed() && exit > System.currentTimeMillis()) {
                    // Polls every 100 ms and hands the stream to xmlToSA as soon as any byte is
                    // available; the deadline is checked only between polls.
                    if (socket.getInputStream().available() > 0) {
                        GUIXmlDialog.xmlToSA(socket.getInputStream(), response);
                        answered = true;
                        break;
                    }
                    Thread.sleep(100);
                }
                // No reply before the deadline answers the timeout result 2.
                if (!answered)
                    response.putString(SAParam.ID.SAF_RESULT, "2");
                setResponse(response);
            } catch (Exception e) {
                Utils.e(e.getMessage());
                // A failed exchange with the GUI answers the error result 3.
                response.putString(SAParam.ID.SAF_RESULT, "3");
            } finally {
                if (null != baos) {
                    try {
                        baos.close();
                        if (null != socket) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        Utils.e(e.getMessage());
                    }
                }
            }
        } else if (manager != null) {
            try {
                PosGUIData posGUIData = new PosGUIData();
                // The timeout is passed in seconds, because only the socket path multiplies it; by
                // default it is "30".
                posGUIData.setType(request.getString(SAParam.ID.SAF_CMD_MODE1));
                posGUIData.setData(request.getString(SAParam.ID.SAF_FORCED_REQUEST));
                posGUIData.setAdata(request.getString(SAParam.ID.SAF_FORCED_RESPONSE));
                posGUIData.setTimeout(String.valueOf(timeout));
                if (null != posGUI) {
                    posGUI.close();
                }
                posGUI = new PosGUI();
                posGUI.setPosGUIData(posGUIData);

                PosGUI.IDialogResult iDialogResult = (posGUIData.getDialogType() != PosGUIData.DialogType.DIALOG_TYPE_INFO) ? this : null;
                // Set before submitting so that the worker's wait loop does not end before
                // OnResult clears it. Info dialogs get no OnResult, so their worker does not wait.
                running.set(null != iDialogResult);
                // Cleared after the previous dialog's close, so its result is not copied again.
                outData.clear();
                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // On a pool thread: shows the dialog, then sleeps in 100 ms steps until
                        // OnResult clears running, so the future completes only after the answer.
                        posGUI.setDialogResult(iDialogResult);
                        posGUI.show(manager, "myDialog");
                        while (isRunning()) {
                            Thread.sleep(100);
                        }
                        return 0;
                    }
                });

                // The caller has no overall limit and repeats 100 ms waits. If the worker throws,
                // get raises an exception that skips copyResult and setResponse and is only
                // logged.
                if (posGUIData.getDialogType() != PosGUIData.DialogType.DIALOG_TYPE_INFO) {
                    while (true) {
                        try {
                            future.get(100, TimeUnit.MILLISECONDS);
                            break;
                        } catch (TimeoutException e) {
                        }
                    }
                }
                // For info dialogs this runs without waiting, so only fields OnResult has already
                // stored, if any, are copied.
                copyResult(response);
                setResponse(response);
            } catch (Exception e) {
                Utils.e(e.getMessage());
            } finally {
                if (null != baos) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        Utils.e(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Example: "32" is dataEscape and gives SAF_RESULT 1, "16" gives 2 and "64" gives 3, each also
     * resetting the forced request to 0. Non-numeric text counts as 0 and changes nothing.
     */
    private void setResponse(SAParam response) {
        if (!response.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {
            int formResult = 0;
            try {
                formResult = Integer.parseInt(response.getString(SAParam.ID.SAF_FORCED_REQUEST));
            } catch (NumberFormatException e) {
                Utils.e("Field " + SAParam.ID.SAF_FORCED_REQUEST + "has wrong format");
            }

            switch (formResult) {
                case dataUnknown:
                case dataOK:
                    break;
                case dataEscape:
                    response.putString(SAParam.ID.SAF_RESULT, "1");
                    response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                    break;
                case dataTimeout:
                    response.putString(SAParam.ID.SAF_RESULT, "2");
                    response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                    break;
                case dataError:
                    response.putString(SAParam.ID.SAF_RESULT, "3");
                    response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                    break;
            }
        }
    }

    /**
     * Receives the dialog's answer as the registered IDialogResult. It stores the three fields,
     * then clears running, which ends the worker's wait loop.
     */
    @Override
    public void OnResult(PosGUIData posGUIData) {
        outData.putString(SAParam.ID.SAF_CMD_MODE1, posGUIData.getType());
        outData.putString(SAParam.ID.SAF_FORCED_REQUEST, posGUIData.getData());
        outData.putString(SAParam.ID.SAF_FORCED_RESPONSE, posGUIData.getAdata());
        running.set(false);
    }

    private void copyResult(SAParam response) {
        // Copies only non-empty answer fields, so a field the dialog left empty keeps the value
        // already in response.
        for (SAParam.ID id : new SAParam.ID[]{SAParam.ID.SAF_CMD_MODE1, SAParam.ID.SAF_FORCED_REQUEST, SAParam.ID.SAF_FORCED_RESPONSE}) {
            if (!outData.isEmpty(id)) {
                response.putString(id, outData.getString(id));
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }
}
