/*
 * Runs the library's PosExchange and its USB factory under Robolectric, with UsbDeviceConnection
 * served by TerminalConnection. That shadow writes bulk OUT transfers to a socket on
 * TerminalStandIn and reads bulk IN transfers from it. Sale tests attach a device built by
 * device(), connect the socket, run sale(), and check the result passed to OnDone along with the
 * response fields. The other tests cover permission, endpoints, and which communication or device
 * the factory picks. The shadow's static fields are shared across tests, so tearDown closes the
 * socket.
 */
package ru.galtatra.communication.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.lib.ExchangeRun;
import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.stubs.TerminalStandIn;

/** The library's exchange over USB: the terminal stand-in answers through the bulk transfers of the connection shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbExchangeTest.TerminalConnection.class)
public class UsbExchangeTest {

    /** Robolectric's connection shadow only takes outgoing transfers: here OUT goes to the terminal, IN comes from it. */
    @Implements(UsbDeviceConnection.class)
    public static class TerminalConnection extends ShadowUsbDeviceConnection {
        /**
         * Set by saleWith before the exchange starts; static because Robolectric, not the test,
         * creates the shadow instances.
         */
        static Socket terminal;
        /**
         * Counts close calls, since close is replaced here and releases nothing.
         */
        static int closed;

        @Implementation
        protected void close() {
            closed++;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    terminal.getOutputStream().write(buffer, offset, length);
                    return length;
                }
                // A socket timeout of 0 waits forever, so a USB timeout below 1 is raised to 1 ms.
                terminal.setSoTimeout(Math.max(timeout, 1));
                // read returns -1 at end of stream, the same value a timeout gives below.
                return terminal.getInputStream().read(buffer, offset, length);
            } catch (IOException e) { // a timeout, as on a device
                return -1;
            }
        }

        /**
         * The overload without an offset transfers from position 0.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private TerminalStandIn terminal;
    private PosExchange.Result done;

    @Before
    public void setUp() throws Exception {
        // These PosExchange parameters are static, so every test sets them again, with its own
        // temporary folder.
        PosExchange.SetParameter(PosExchange.ParameterId.FILE_PATH, Files.createTempDirectory("usb").toFile());
        PosExchange.SetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT, 5);
    }

    @After
    public void tearDown() throws IOException {
        if (terminal != null) terminal.stop();
        if (TerminalConnection.terminal != null) TerminalConnection.terminal.close();
    }

    /** A device with one interface of the given class holding a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice device(String name, int vid, int pid, int interfaceClass) {
        UsbInterface data = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        // 0x81 has the IN direction bit set and 0x02 is OUT, both bulk with 64-byte packets.
        // openWithoutBothBulkEndpointsClosesTheConnection keeps only index 1, the OUT one.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[] { data });
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "pos", "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private void attach(UsbDevice device, boolean permission) {
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
    }

    private PosExchange sale() throws Exception {
        // Cleared so that idleUntil waits for this exchange's OnDone, not one left by an earlier
        // call.
        done = null;
        PosExchange ex = new PosExchange(context, ExchangeRun.sale("T1"), new PosExchange.IAsynHandler() {
            public void OnProgress(PosExchange.Progress state) { }
            public void OnDone(PosExchange.Result result) { done = result; }
        });
        ExchangeRun.idleUntil(() -> done != null, 20000);
        return ex;
    }

    private void saleWith(UsbDevice device) throws Exception {
        attach(device, true);
        terminal = new TerminalStandIn("--port", "0");
        // The socket is connected before the exchange, so the shadow's first bulk transfer already
        // has a peer.
        TerminalConnection.terminal = new Socket("127.0.0.1", terminal.start());
        PosExchange ex = sale();
        assertEquals(PosExchange.Result.DONE, done);
        assertEquals("T1", ex.GetResponse().getString(ID.SAF_TERMINAL_ID));
        assertEquals("000001", ex.GetResponse().getString(ID.valueOf(13)));
        assertTrue(terminal.awaitEot(3000));
    }

    @Test
    public void saleOverCdc() throws Exception {
        // USBDeviceComm asks getBroadcast for flags 0: a device refuses that from target 31 on, Robolectric never
        assertTrue(context.getApplicationInfo().targetSdkVersion < 31);
        saleWith(device("/dev/bus/usb/001/002", 0x11ca, 0x0217, 0x0A)); // a Verifone terminal
    }

    @Test
    public void saleOverPaxSdk() throws Exception {
        saleWith(device("/dev/bus/usb/001/003", 0x1234, 0x0101, 0xFF)); // a PAX terminal
    }

    @Test
    public void noPermissionIsDeviceError() throws Exception {
        // Without permission, the exchange ends with USB_DEVICE_ERROR through OnDone rather than
        // by throwing.
        attach(device("/dev/bus/usb/001/002", 0x11ca, 0x0217, 0x0A), false);
        sale();
        assertEquals(PosExchange.Result.USB_DEVICE_ERROR, done);
    }

    @Test
    public void openWithoutBothBulkEndpointsClosesTheConnection() {
        UsbDevice outOnly = device("/dev/bus/usb/001/002", 0x11ca, 0x0217, 0x0A);
        // Keeps only the OUT endpoint, so the interface has no bulk IN.
        outOnly.getInterface(0).setEndpoints(new Parcelable[] { outOnly.getInterface(0).getEndpoint(1) });
        attach(outOnly, true);
        USBDeviceComm comm = new USBDeviceComm("USB Verifone ", context, outOnly);
        comm.init();
        // Reset after init, so only closes made during open are counted.
        TerminalConnection.closed = 0;
        assertFalse(comm.open());
        assertEquals(1, TerminalConnection.closed);
    }

    @Test
    public void noDeviceThrows() {
        // With no device attached, sale() must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, this::sale);
    }

    @Test
    public void factoryPicksByIds() {
        // Each case is checked alone, because assertPick first removes every attached device.
        assertPick("USB Verifone ", device("/dev/a", 0x11ca, 0x022e, 0x0A));
        assertPick("USB PAX D230 CDC ", device("/dev/b", 0x2fb8, 0x1102, 0x0A));
        assertPick("USB PAX Android ", device("/dev/c", 0x2fb8, 0x21a6, 0x0A));
        assertPick("USB Pax ", device("/dev/d", 0x0327, 0x920b, 0xFF));
        assertPick("USB Pax ", device("/dev/e", 0x2fb8, 0x1101, 0xFF));
        assertPick("USB Device ", device("/dev/f", 0x0403, 0x6001, 0x0A)); // a lone unknown device
        UsbDevice pax = device("/dev/g", 0x1234, 0x0102, 0xFF);
        attach(pax, true); // with the unknown one, the PAX terminal is chosen
        // logName is read through a cast to USBCommunication, so getCommunication must return that
        // type here.
        assertEquals("USB Pax ", ((USBCommunication) USBFactory.getCommunication(context, null)).logName);
    }

    @Test
    public void lookupsAnswerAsWritten() {
        // The assertions below fix which vendor and product pairs checkIfPOSConnectedToUsbDevice
        // accepts. Interface class does not decide it: 0x0A and 0xFF each appear among both the
        // accepted and the rejected devices.
        UsbDevice verifone = device("/dev/a", 0x11ca, 0x0300, 0x0A), pax = device("/dev/b", 0x1234, 0x1102, 0xFF);
        UsbDevice paxExt = device("/dev/c", 0x0327, 0x0101, 0xFF), paxAndroid = device("/dev/d", 0x2fb8, 0x21a6, 0x0A);
        assertTrue(USBFactory.checkIfPOSConnectedToUsbDevice(verifone));
        assertTrue(USBFactory.checkIfPOSConnectedToUsbDevice(pax));
        assertFalse(USBFactory.checkIfPOSConnectedToUsbDevice(paxExt));
        assertFalse(USBFactory.checkIfPOSConnectedToUsbDevice(paxAndroid));
        assertFalse(USBFactory.checkIfPOSConnectedToUsbDevice(device("/dev/e", 0x11ca, 0x0101, 0x0A)));

        attach(paxExt, true);
        attach(paxAndroid, true);
        // findAnyUsbDevice gives null while only rejected devices are attached, and the accepted
        // one once it is attached.
        assertNull(USBFactory.findAnyUsbDevice(usb));
        attach(verifone, true);
        assertSame(verifone, USBFactory.findAnyUsbDevice(usb));
        // findUsbPortByName matches by device name, even for a device that findAnyUsbDevice skips.
        assertSame(paxAndroid, USBFactory.findUsbPortByName(usb, "/dev/d"));
        assertNull(USBFactory.findUsbPortByName(usb, "/dev/x"));
    }

    private void assertPick(String kind, UsbDevice device) {
        // The values are copied to an array first, so removing devices does not change the
        // collection being walked.
        for (UsbDevice attached : usb.getDeviceList().values().toArray(new UsbDevice[0])) shadowOf(usb).removeUsbDevice(attached);
        attach(device, true);
        ICommunication io = USBFactory.getCommunication(context, null);
        assertEquals(kind, ((USBCommunication) io).logName);
    }
}
