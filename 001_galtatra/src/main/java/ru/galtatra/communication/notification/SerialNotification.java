/*
 * Watches from a static daemon thread that the configured COM port of an SADecoder stays present,
 * and on Windows calls the decoder's notification() once when it disappears. subscribe starts at
 * most one watcher, and only for COM connections off Android. The thread wakes each second and, on
 * Windows, lists the ports that match a pattern built from the port name; on other systems the
 * loop only sleeps until cancelled. unsubscribe sets the cancel flag and waits for the thread to
 * finish.
 */
package ru.galtatra.communication.notification;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jssc.SerialPortList;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.util.Utils;

public class SerialNotification {

    /**
     * Pause in milliseconds between checks; unsubscribe's join can wait up to about this long for
     * the sleep to end.
     */
    private static final int DELAY = 1000;

    private static volatile Thread notificationThread = null;
    private static AtomicBoolean cancel = new AtomicBoolean(false);
    private static SADecoder saDecoder = null;
    private static Pattern pattern = null;
    private static String ComPortName = null;


    private static Utils.OSType os;

    public static boolean subscribe(Object obj) {

        os = Utils.getOSType();

        // All state is static, so a second subscriber from anywhere is refused while a watcher
        // thread is recorded.
        if (obj instanceof SADecoder && (notificationThread == null)) {

            saDecoder = (SADecoder)obj;
            DeviceParameters param = saDecoder.getParameters();

            if ((param.getConnection() == DeviceParameters.Connection.COM) && (os != Utils.OSType.ANDROID)) {

                ComPortName = param.getComPort();
                pattern = Pattern.compile(Utils.createRegexByPortName(ComPortName));

                cancel.set(false);
                notificationThread = new Thread() {
                    public void run() {
                        // A thread left by unsubscribe() also stops when subscribe() has reset cancel.
                        while (!cancel.get() && notificationThread == this) {

                            try {
                                Thread.sleep(DELAY);
                            } catch (InterruptedException e) {
                            }

                            // The port presence check is done on Windows only
                            if (os != Utils.OSType.WINDOWS) {
                                continue;
                            }

                            // The port counts as gone when no listed port matches, or when the
                            // first match is not exactly the configured name.
                            String[] portNames = SerialPortList.getPortNames(pattern);

                            if (portNames.length == 0) {

                                saDecoder.notification();
                                // After notifying, the thread ends but notificationThread stays
                                // set, so subscribe keeps returning false until unsubscribe clears
                                // it.
                                return;

                            }

                            String name = portNames[0];

                            if (!name.equals(ComPortName)) {

                                saDecoder.notification();
                                return;

                            }

                        }

                    }
                };
                notificationThread.setDaemon(true);
                notificationThread.start();

                return true;
            }
        }

        return false;
    }

    private static boolean checkPort(String portName) {

        boolean result = false;

        String path = "/dev/";
        File dir = new File(path);

        if (!dir.exists() || !dir.isDirectory()) {
            return result;
        }

        File[] files = dir.listFiles();

        if (files.length > 0) {
            for (File file: files) {
                String fileName = file.getName();
                if (!file.isDirectory() && !file.isFile() && pattern.matcher(fileName).find()) {
                    result = portName.endsWith(fileName);
                    if (result) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static boolean unsubscribe() {

        if (notificationThread != null) {

            cancel.set(true);

            try {
                // Waits for the loop to see the flag; if this thread is interrupted, its interrupt
                // status is restored and the field is still cleared.
                notificationThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }


            notificationThread = null;

            return true;
        }

        return false;
    }

}
