/*
 * Picks the exchange object for an attached USB terminal by matching the device's vendor and
 * product IDs against the constants and the two PID enums below, then building a USBDeviceComm or
 * a USBPax for it. getCommunication either scans every device UsbManager lists and keeps the first
 * match, or classifies one given device. A device that matches no table can still get a generic
 * USBDeviceComm. checkIfPOSConnectedToUsbDevice gives a narrower yes/no test, findAnyUsbDevice
 * searches with it, and the private constructor leaves the static methods as the way to use the
 * class.
 */
package ru.galtatra.communication.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.utils.Utils;

/**
 * USB фабрика. В зависимости от типа подключенного терминала
 * создает и возвращает соответствующий объект обмена.
 */
public class USBFactory {

    /**
     * Vendor IDs compared with UsbDevice.getVendorId(). paxVID and paxVIDExt lead to the same
     * branch, checked against PaxPID, while paxAndroidVID is split by the range of the product ID
     * instead of a table.
     */
    private final static int verifoneVID = 0x11ca;
    private final static int paxVID = 0x1234;
    private final static int paxVIDExt = 0x0327;
    private final static int paxAndroidVID = 0x2fb8;
    private final static int paxAndroidVIDExt = 0x0866;
    private final static int paxAndroidVIDExt1 = 0x3890;
    private final static int paxAndroidVIDExt2 = 0x9908;

    private static String logName = "USBFactory ";

    /**
     * Таблица PID USB устройств Verifone
     */
    private enum VerifonePID {
        /**
         * Product IDs accepted only together with verifoneVID.
         */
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
        VxUART_675(0x022a),
        VxUART_68G(0x022b),
        VxUART_67G(0x022c),
        VxUART_6903G(0x022d),
        VxUART_685(0x022e),
        VxUART_V200t_Composite(0xAAAA),
        VxUART_V200t_Serial(0x0300);

        private final int value;

        VerifonePID(int value) {
            this.value = value;
        }

        /**
         * Linear search over values(): true if any constant has exactly this product ID, so an
         * unlisted PID such as 0x0224 gives false.
         */
        public static boolean contains(int val) {
            for (VerifonePID e : VerifonePID.values()) {
                if (e.getValue() == val) {
                    return true;
                }
            }
            return false;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Product IDs paired with paxVID or paxVIDExt. PAX_D230_CDC is also looked up by value in the
     * paxAndroidVID branches, where it selects USBDeviceComm instead of USBPax.
     */
    private enum PaxPID {
        PAX_TRADITIONAL_1(0x0101),
        PAX_TRADITIONAL_2(0x0102),
        PAX_TRADITIONAL_3(0x0103),
        PAX_TRADITIONAL_4(0x0104),
        PAX_TRADITIONAL_5(0x0105),
        PAX_TRADITIONAL_6(0x0106),
        PAX_TRADITIONAL_7(0x0107),
        PAX_TRADITIONAL_8(0x0108),
        PAX_TRADITIONAL_9(0x0109),
        PAX_TRADITIONAL_EXT_1(0x920b),
        PAX_TRADITIONAL_EXT_2(0x920d),
        PAX_TRADITIONAL_EXT_3(0x920f),
        PAX_D230(0x1101),
        PAX_D230_CDC(0x1102),
        ALL_PAX_ANDROID(0x21a6);

        private final int value;

        PaxPID(int value) {
            this.value = value;
        }

        public static boolean contains(int val) {
            for (PaxPID e : PaxPID.values()) {
                if (e.getValue() == val) {
                    return true;
                }
            }
            return false;
        }

        public int getValue() {
            return value;
        }
    }

    private enum TerminalType {
        TYPE_UNKNOWN,
        TYPE_PAX,
        TYPE_PAX_ANDROID,
        TYPE_VERIFONE
    }

    private USBFactory() {

    }

    /**
     * Возвращает объект обмена по USB
     *
     * @param context - контекст приложения
     * @param dev     - USB устройство или null для поиска среди подключенных
     * @return объект обмена или null в случае, если нет подключенного оборудования
     */
    public static ICommunication getCommunication(Context context, UsbDevice dev) {
        ICommunication io = null;

        // With no device given, devices are examined in the iteration order of UsbManager's device
        // map.
        if (null == dev) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Utils.d("count USB device = " + usbManager.getDeviceList().size());

            Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
            while (it.hasNext()) {
                UsbDevice device = it.next();
                Utils.e(device.toString());

                Utils.e("vid = " + device.getVendorId() + "; pid = " + device.getProductId());

                // The device is opened only to check that a connection can be had; that connection
                // is closed at once and USBDeviceComm gets the UsbDevice itself. If openDevice
                // returns null, the device is skipped and the scan goes on.
                if (verifoneVID == device.getVendorId() && VerifonePID.contains(device.getProductId())) {
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                    if (usbDeviceConnection == null) {
                        Utils.d("usbDeviceConnection = null");
                        continue;
                    }
                    usbDeviceConnection.close();
                    io = new USBDeviceComm("USB Verifone ", context, device);
                    Utils.d("Find USB VeriFone adapter " + device.getVendorId() + " " + device.getProductId());
                } else if ((paxVID==device.getVendorId()||paxVIDExt==device.getVendorId())
                        && PaxPID.contains(device.getProductId())) {
                    io = new USBPax(context, device);
                    Utils.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());
                }
                else {
                    if (paxAndroidVID == device.getVendorId()) {
                        // The top hex digit of the PID chooses the path. Example: 0x1102 & 0xf000
                        // = 0x1000 and equals PAX_D230_CDC, so USBDeviceComm; 0x1101 gives USBPax;
                        // 0x21a6 gives 0x2000, so a USBDeviceComm labelled PAX Android.
                        if ((device.getProductId() & 0xf000) == 0x0000 || (device.getProductId() & 0xf000) == 0x1000) {
                            if (PaxPID.PAX_D230_CDC.getValue() == device.getProductId()) {
                                io = new USBDeviceComm("USB PAX D230 CDC ", context, device);
                                Utils.d("Find USB PAX D230 CDC adapter " + device.getVendorId() + " " + device.getProductId());
                            } else {
                                io = new USBPax(context, device);
                                Utils.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());
                            }
                        } else {
                            io = new USBDeviceComm("USB PAX Android ", context, device);
                            Utils.d("Find USB PAX Android adapter " + device.getVendorId() + " " + device.getProductId());
                        }
                    } else {
                        // An unrecognised device is used only when it is the only one attached;
                        // continue skips the break, but the list has no further entries. With
                        // several devices, unknown ones are skipped so a recognised one later in
                        // the map can still be chosen.
                        if (1 == usbManager.getDeviceList().size()) {
                            Utils.d("Unknown device. Create CDC connection");
                            io = new USBDeviceComm("USB Device ", context, device);
                            continue;
                        } else {
                            Utils.d("Unknown device.");
                            continue;
                        }
                    }
                }
                // Reached only after a recognised device was assigned, so the first match ends the
                // scan.
                break;
            }
            // If the scan chose nothing, including when a probed device gave no connection, the
            // first entry of the device map becomes a generic CDC device; an empty list leaves io
            // null.
            if (null == io && usbManager.getDeviceList().size() > 0) {
                Iterator<UsbDevice> iter = usbManager.getDeviceList().values().iterator();
                if (iter.hasNext()) {
                    UsbDevice device = iter.next();
                    Utils.d("Unknown device. Create CDC connection");
                    io = new USBDeviceComm("USB Device ", context, device);
                }
            }
        } else {
            // With an explicit device there is no connection probe and no single-device rule:
            // every device gets an object, unknown ones a USBDeviceComm.
            int pid = dev.getProductId();
            int vid = dev.getVendorId();

            if (verifoneVID == vid && VerifonePID.contains(pid)) {
                Utils.d(logName + "Find USB VeriFone adapter " + vid + " " + pid);
                io = new USBDeviceComm("USB Verifone ", context, dev);
                // Only this composite PID leads to isSupport(false) here; the scan path builds the
                // same object without the call.
                if (pid == VerifonePID.VxUART_V200t_Composite.getValue()) {
                    io.isSupport(false);
                }
            } else if ((paxVID==vid||paxVIDExt==vid) && PaxPID.contains(pid)){
                Utils.d(logName + "Find USB PAX adapter " + vid + " " + pid);
                io = new USBPax(context, dev);
            }else {
                if (paxAndroidVID == vid) {
                    if ((pid & 0xf000) == 0x0000 || (pid & 0xf000) == 0x1000) {
                        if (PaxPID.PAX_D230_CDC.getValue() == pid) {
                            Utils.d("Find USB PAX D230 CDC adapter " + vid + " " + pid);
                            io = new USBDeviceComm("USB PAX Android ", context, dev);
                        } else {
                            Utils.d(logName + "Find USB PAX adapter " + vid + " " + pid);
                            io = new USBPax(context, dev);
                        }
                    } else {
                        Utils.d("Find USB PAX Android adapter " + vid + " " + pid);
                        io = new USBDeviceComm("USB PAX Android ", context, dev);
                    }
                } else {
                    Utils.d("Unknown device. Create CDC connection");
                    io = new USBDeviceComm("USB Device ", context, dev);
                }
            }
        }
        return io;
    }

    /**
     * Accepts only verifoneVID with a VerifonePID entry or paxVID with a PaxPID entry; devices
     * with paxVIDExt or paxAndroidVID return false.
     */
    public static boolean checkIfPOSConnectedToUsbDevice(UsbDevice dev) {
        int pid = dev.getProductId();
        int vid = dev.getVendorId();

        if (verifoneVID == vid && VerifonePID.contains(pid)) {
            Utils.d(logName + "Find USB VeriFone adapter " + vid + " " + pid);
            return true;
        } else if (paxVID == vid && PaxPID.contains(pid)) {
            Utils.d(logName + "Find USB PAX adapter " + vid + " " + pid);
            return true;
        }
        return false;
    }

    /**
     * Looks the device up by its key in UsbManager's device map; null when no attached device has
     * that name.
     */
    public static UsbDevice findUsbPortByName(UsbManager mUsbManager, String devName) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        return deviceList.get(devName);
    }

    /**
     * Returns the first device, in the map's key order, that passes
     * checkIfPOSConnectedToUsbDevice, or null if none does or nothing is attached.
     */
    public static UsbDevice findAnyUsbDevice(UsbManager mUsbManager) {
        UsbDevice selectedDevice = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<String> iterator = deviceList.keySet().iterator();
        while (iterator.hasNext()) {
            String deviceName = iterator.next();
            UsbDevice device = deviceList.get(deviceName);

            if (checkIfPOSConnectedToUsbDevice(device)) {
                selectedDevice = device;
                break;
            }
        }
        return selectedDevice;
    }
}
