/*
 * Presents a jssc SerialPort as an IDevice. init checks that the configured port is listed and
 * keeps its name and baud rate; open opens the port lazily with 8 data bits, one stop bit and no
 * parity. read and write call open first, so either one can open the port. Each call records its
 * outcome in error, with optional detail in addErrDescription. Static helpers look for a Verifone
 * or PAX terminal through sysfs on Linux or WMIC on Windows and store the port found in
 * ServiceParameters.
 */
package ru.galtatra.communication.pc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Serial implements IDevice {

    /**
     * Upper bound on bytes taken in one read, whatever the size of the caller's array.
     */
    public static final int MAX_INPUT_BUFFER_SIZE = 2048;

    /**
     * Outcome of the most recent call, read through getError; most calls overwrite it.
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
    private boolean isInit = false;
    private boolean isOpen = false;
    private SerialPort serial = null;
    private String name = null;
    private int baudrate;
    /**
     * Extra failure text; getErrorDescription returns it once and then clears it.
     */
    private String addErrDescription;

    private static Log logger = Log.getInstance();
    /**
     * Vendor IDs compared with the idVendor values that searchCOMPortLinux parses as hex.
     */
    private static int verifoneVID = 0x11ca; // 4554
    private static int paxVID = 0x1234; // 4660

    @Override
    public boolean init(IParameters param) {

        // The first successful call sets the port up; later calls only refresh the baud rate and
        // drain input.
        if (!isInit) {
            DeviceParameters deviceParameters = null;

            if (param instanceof DeviceParameters) {

                deviceParameters = (DeviceParameters) param;
                String comPortName = deviceParameters.getComPort();
                String validRegexFromPortName = Utils.createRegexByPortName(comPortName);
                Pattern pattern = Pattern.compile(validRegexFromPortName);
                String[] portNamesByPattern = SerialPortList.getPortNames(pattern);

                // jssc lists the ports that match the pattern; init succeeds only if the first
                // match equals the configured name exactly.
                if ((portNamesByPattern.length > 0) && portNamesByPattern[0].equals(comPortName)) {

                    name = comPortName;
                    baudrate = deviceParameters.getBaudrate();
                    // Only the SerialPort object is created here; the port itself is opened by
                    // open().
                    serial = new SerialPort(name);
                    isInit = true;
                    error = ErrorNetwork.OK;

                } else {

                    // isInit stays false, so the next init call searches again.
                    isInit = false;
                    error = ErrorNetwork.ERR_INIT_PARAMS;
                    addErrDescription = Serial.class.getSimpleName() + " port " + pattern + " not found";

                }
            } else {
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }

        } else { // already initialised: take this exchange's baud rate, drain pending input
            try {
                if (param instanceof DeviceParameters) {
                    baudrate = ((DeviceParameters) param).getBaudrate();
                    // A closed port gets the new rate from setParams in the next open.
                    if (serial.isOpened()) serial.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                }
                // Bytes left from an earlier exchange are read off and only logged, so the next
                // read starts on fresh data.
                byte[] received = serial.readBytes();
                if (received != null) {
                    logger.d("!!!! open read " + new String(received));
                }
            } catch (SerialPortException e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
            }
        }

        // Returns true on repeat calls even when the drain failed; getError then reports ERR_OPEN.
        return  isInit;
    }

    @Override
    public boolean open() {

        if (!isInit) error = ErrorNetwork.NO_INIT;
        else if (isOpen) {
            // isOpen can be stale if the port closed without close(); it is then reset and false
            // is returned, so the next call goes through the opening branch again.
            if (serial.isOpened()) {
                error = ErrorNetwork.OK;
            }
            else {
                isOpen = false;
                error = ErrorNetwork.NO_OPEN;
            }
        }
        else {

            try {

                if (!serial.isOpened()) {
                    isOpen = serial.openPort();

                    if (isOpen) {

                        logger.d(this.getClass().getSimpleName() + " method: open");

                        // The parameters' baud rate, 8 data bits, 1 stop bit, parity 0 (none in jssc).
                        serial.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                        error = ErrorNetwork.OK;
                        // As in init, bytes pending right after opening are discarded and logged.
                        byte[] received = serial.readBytes();
                        if (received != null) {
                            logger.d("!!!! open read " + new String(received));
                        }

                    }
                    else{

                        error = ErrorNetwork.ERR_OPEN;
                    }
                }

            } catch (SerialPortException e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
            }

        }

        return isOpen;
    }

    @Override
    public int read(byte[] readed) {

        int result = -1;
        // A null or empty array returns -1 with ERR_READ before any port access.
        if ((readed != null) && (readed.length > 0)) {

            byte[] buffer = null;

            if (open()) {

                // Preset so that a short read without an exception still ends as ERR_READ.
                error = ErrorNetwork.ERR_READ;

                try {
                    int inputCount = serial.getInputBufferBytesCount();
                    // Asks for the bytes already queued, but no more than fit in readed, and for
                    // the whole array when nothing is queued. With readed of 64 bytes, 10 queued
                    // gives 10 and 0 queued gives 64; with 4096 and nothing queued, the cap below
                    // cuts it to 2048.
                    int readBytes = Math.min(readed.length, (inputCount > 0 ? inputCount : readed.length));
                    readBytes = readBytes <= MAX_INPUT_BUFFER_SIZE ? readBytes : MAX_INPUT_BUFFER_SIZE;

                    // jssc waits up to 1000 ms for the full count and throws
                    // SerialPortTimeoutException otherwise, which becomes TIMEOUT with -1
                    // returned.
                    buffer = serial.readBytes(readBytes, 1000);
                    error = (buffer != null) && (buffer.length == readBytes) ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                    if (error == ErrorNetwork.OK) {
                        // Only a full count is copied; bytes of readed beyond it are left as they
                        // were.
                        System.arraycopy(buffer, 0, readed, 0, buffer.length);
                        result = buffer.length;
                    }
                } catch (SerialPortTimeoutException e) {
                    error = ErrorNetwork.TIMEOUT;
                } catch (Exception ex) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = ex.getMessage();
                }

            } else error = ErrorNetwork.NO_OPEN;

            if (error == ErrorNetwork.OK) {

                if (buffer != null) {
                    logger.d("read", buffer);
                }

            }
        } else error = ErrorNetwork.ERR_READ;

        return result;
    }

    @Override
    public int write(byte[] writen) {

        int result = -1;

        // A null array returns -1 and leaves error unchanged; if open fails, open has already set
        // error.
        if (writen != null) {

            if (open()) {

                try {

                    // A false result from writeBytes, without an exception, is reported as
                    // ERR_WRITE.
                    if (serial.writeBytes(writen)) {

                        error = ErrorNetwork.OK;
                        result = writen.length;
                        logger.d("write", writen);

                    } else {
                        error = ErrorNetwork.ERR_WRITE;
                    }

                } catch (Exception ex) {
                    error = ErrorNetwork.ERR_WRITE;
                    addErrDescription = ex.getMessage();
                }
            }
        }

        return result;
    }

    @Override
    public boolean close() {

        // With no SerialPort yet, nothing happens and the result is !isOpen, which is true.
        if (serial != null){
            try {

                if (serial.isOpened()) {

                    // Lets queued output go out before closing. It polls every 100 ms and stops
                    // waiting once a poll finds no fewer bytes queued: the device takes no more.
                    int queued = serial.getOutputBufferBytesCount();
                    while (queued > 0) {
                        Thread.sleep(100);
                        int left = serial.getOutputBufferBytesCount();
                        queued = (left < queued) ? left : 0;
                    }

                    // If closePort returns false, isOpen stays true and close returns false.
                    // isInit is never reset, so a later open reopens the same port.
                    if (serial.closePort()) {
                        isOpen = false;
                    }

                }

            } catch (Exception ex) {
                // Also catches an interrupt during the drain wait; the port is then not closed.
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = ex.getMessage();
            }
        }

        return !isOpen;
    }

    @Override
    public ErrorNetwork getError(){
        return  error;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public String getErrorDescription() {

        // Gives an empty string when there is no detail, and otherwise the detail after ". " so it
        // can be appended to a message; reading it clears the detail.
        StringBuilder description = new StringBuilder();
        if (addErrDescription != null) {
            description.append(". ").append(addErrDescription);
            addErrDescription = null;
        }
        return  description.toString();
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

    /**
     * Matches USB devices in sysfs against the Verifone and PAX vendor and product tables. It
     * stores in parameters the first jssc-listed port found under a matching device, and leaves
     * parameters unchanged when nothing matches.
     */
    public static void searchCOMPortLinux(ServiceParameters parameters) {

        String[] portNames = SerialPortList.getPortNames();
        List<String> portStringList = new ArrayList<>(portNames.length);
        Collections.addAll(portStringList, portNames);
        File[] usbDevices = new File("/sys/bus/usb/devices").listFiles();
        if (usbDevices == null) return; // no USB bus in sysfs

        for (File usbDevice : usbDevices) {

            String uvid = Utils.readOneLine(new File(usbDevice, "idVendor"));
            String upid = Utils.readOneLine(new File(usbDevice, "idProduct"));
            String name = Utils.readOneLine(new File(usbDevice, "product"));

            if (uvid != null && upid != null) {
                if (name == null) {
                    name = "USB Serial Port";
                }

                int vid;
                int pid;

                try {
                    // sysfs holds the IDs as hex text; IDs that fail to parse become 0, which
                    // matches no vendor.
                    vid = Integer.parseInt(uvid, 16);
                    pid = Integer.parseInt(upid, 16);
                } catch (NumberFormatException ex) {
                    vid = pid = 0;
                }

                if ((verifoneVID == vid) || (paxVID == vid)) {

                    if ((VerifonePID.contains(pid)) || (PaxPID.contains(pid))) {

                        String usbId = usbDevice.getName();
                        boolean found = false;
                        // Subdirectories whose name contains the device name, such as 1-2:1.0
                        // under 1-2, are searched for the port's node, either directly or under
                        // tty.
                        for (File devDir : usbDevice.listFiles()) {
                            if (devDir.isDirectory() && devDir.getName().contains(usbId)) {
                                for (String port : portStringList) {
                                    // Compares by file name only, so /dev/ttyACM0 is looked up as
                                    // ttyACM0.
                                    String pname = new File(port).getName();

                                    File ttyDir = new File(devDir, "tty");
                                    if (new File(devDir, pname).exists()
                                            || new File(ttyDir, pname).exists()) {
                                        parameters.setComPort(port);
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                        }
                        // Stops at the first matching device; later devices are not examined.
                        if (found) {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Asks WMI for a Verifone or PAX COM port and takes the port number from its name
    private static void searchCOMPortWindows(ServiceParameters parameters) {
        // Runs only for COM connections; otherwise parameters stay as they are.
        if (parameters != null && parameters.getConnection() == DeviceParameters.Connection.COM) {
            List<String> cmd = new ArrayList<>();
            cmd.add(0, "WMIC");
            cmd.add("Path");
            cmd.add("Win32_PnPEntity");
            cmd.add("where");
            // Picks PnP entities whose caption holds "(COM" and whose manufacturer contains "veri"
            // or "pax".
            cmd.add("Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')");
            cmd.add("get");
            cmd.add("Name");

            ProcessBuilder pb = new ProcessBuilder(cmd);
            try {
                Process process = pb.start();
                try (
                        BufferedInputStream processReader = new BufferedInputStream(process.getInputStream());
                        BufferedInputStream errReader = new BufferedInputStream(process.getErrorStream())
                ) {
                    // Output is read only after the process exits, and only when nothing came on
                    // stderr.
                    process.waitFor();

                    if (errReader.read() == -1) {
                        byte[] buf = new byte[processReader.available()];
                        if (processReader.read(buf) > 0) {

                            String str = new String(buf, StandardCharsets.UTF_8);

                            String searchString = ("(COM");
                            // Reads the digits after the first "(COM". For a name such as
                            // "Terminal (COM7)", start points at 7 and end stops at ")", giving
                            // port number 7.
                            int start = str.indexOf(searchString) + searchString.length();
                            int end = start;

                            while ((end < str.length()) && Character.isDigit(str.charAt(end))) {
                                end++;
                            }

                            // No digits after the marker means no port is set.
                            if (end > start) {

                                int comPort = Integer.parseInt(str.substring(start, end));
                                parameters.setComPortNumber(comPort);

                            }
                        }
                    }
                }
            } catch (IOException | NullPointerException | IndexOutOfBoundsException | SecurityException | InterruptedException e) {
                // Failures are only printed; parameters are left unchanged.
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Picks the search by operating system: Windows and Linux search, Android does nothing, and
     * any other type throws InterruptedException naming the OS.
     */
    public static void searchCOMPort(ServiceParameters parameters) throws InterruptedException {
        Utils.OSType os = Utils.getOSType();
        switch (os) {
            case WINDOWS: {
                searchCOMPortWindows(parameters);
                break;
            }
            case LINUX: {
                searchCOMPortLinux(parameters);
                break;
            }
            case ANDROID: {
                break;
            }
            default:
                throw new InterruptedException("No extended serial on " + os.name());
        }
    }

    /**
     * PAX product IDs accepted by searchCOMPortLinux; contains scans the constants for an equal
     * value.
     */
    private enum PaxPID {

        ALL_PAX(0x0101);

        private final int value;

        PaxPID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int value) {
            for(PaxPID e: values()) if (e.getValue() == value) return true;
            return false;
        }

    }

    /**
     * Verifone product IDs accepted by searchCOMPortLinux, checked the same way as PaxPID.
     */
    private enum VerifonePID {

        VxUART_680(0x0217),
        VxUART_520(0x0218),
        VxUART_820(0x0219),
        VxUART_805(0x0220),
        VxUART_825(0x0221),
        VxUART_52G(0x0222),
        VxUART_68C(0x0223),
        VxUART_68B(0x0225),
        VxUART_68W(0x0226),
        VxUART_52S(0x0227),
        VxUART_820D(0x0228),
        VxUART_805D(0x0229),
        VxUART_675(0x022A),
        VxUART_68G(0x022B),
        VxUART_67G(0x022C),
        VxUART_6903G(0x022D),
        VxUART_685(0x022E),
        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x0300);

        private final int value;

        VerifonePID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int value) {
            for(VerifonePID e: values()) if (e.getValue() == value) return true;
            return false;
        }


    }
}
