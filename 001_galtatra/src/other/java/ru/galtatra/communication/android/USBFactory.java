/*
 * Chooses a communication object for a USB device by matching its vendor ID against three
 * constants, each paired with a product ID enum. The first and third pairs yield USBDeviceComm,
 * the second yields USBPax, and no match yields null. Given a device, getCommunication() only
 * classifies it. Given null, it scans the attached devices and returns on the first usable match;
 * for first-pair devices it also requests permission and probes an open.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.logging.Log;

public class USBFactory
{
    private static Log logger = Log.getInstance();

    /**
     * A product ID counts only together with its own vendor constant, since each branch checks
     * both.
     */
    private static final int verifoneVID   = 0x11CA;
    private static final int paxVID        = 0x1234;
    private static final int paxAndroidVID = 0x2FB8;

    /**
     * Product IDs accepted with the first vendor constant; contains() is a linear scan over
     * values() and returns false for any other number.
     */
    private enum VerifonePID
    {
        /**
         * Serial Devices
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
        VxUART_675(0x022A),
        VxUART_68G(0x022B),
        VxUART_67G(0x022C),
        VxUART_6903G(0x022D),
        VxUART_685(0x022E),

        /**
         * Composite Devices : VeriFone v200t in Composite Mode.
         */
        VxUART_V200t_Composite(0xAAAA),

        /**
         * Serial Devices : VeriFone v200t.
         */
        VxUART_V200t_Serial(0x0300),
        ;

        private final int value;

        VerifonePID(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static boolean contains(int value)
        {
            for (VerifonePID e : values())
            {
                if (e.getValue() == value)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Single-entry list used with the second vendor constant, checked by the same linear scan.
     */
    private enum PaxPID
    {
        ALL_PAX(0x0101),
        ;

        private final int value;

        PaxPID(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static boolean contains(int value)
        {
            for (PaxPID e : values())
            {
                if (e.getValue() == value)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Single-entry list used with the third vendor constant, checked by the same linear scan.
     */
    private enum PaxAndroidPID
    {
        ALL_PAX_ANDROID(0x21A6),
        ;

        private final int value;

        PaxAndroidPID(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static boolean contains(int value)
        {
            for (PaxAndroidPID e : values())
            {
                if (e.getValue() == value)
                {
                    return true;
                }
            }

            return false;
        }
    }

    private enum TerminalType
    {
        /**
         * UNKNOWN - Unknown terminal type
         */
        TYPE_UNKNOWN,

        /**
         * PAX
         */
        TYPE_PAX,

        /**
         * PAX Android
         */
        TYPE_PAX_ANDROID,

        /**
         * Verifone
         */
        TYPE_VERIFONE,

        ;
    }

    /**
     * The private constructor blocks instances, so callers use only the static method.
     */
    private USBFactory()
    {
    }

    /**
     * For a non-null device, nothing is opened and no permission is requested here.
     * USBDeviceComm's constructor still requests permission itself when it is missing.
     */
    public static IDevice getCommunication(Context context, UsbDevice usbDevice)
    {
        IDevice communication = null;

        // Null means scan: devices are visited in the order of getDeviceList().values(), and each
        // matching branch ends the loop with break.
        if (usbDevice == null)
        {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            logger.d("count USB device = " + usbManager.getDeviceList().size());
            for (UsbDevice device : usbManager.getDeviceList().values())
            {
                logger.e(device.toString());
                if ((USBFactory.verifoneVID == device.getVendorId()) &&
                        (USBFactory.VerifonePID.contains(device.getProductId())))
                {
                    if (!usbManager.hasPermission(device))
                    {
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                                                                                     new Intent("com.android.example.USB_PERMISSION"),
                                                                                     0);
                        logger.i("USBFactory:  Request permission for USB device");
                        usbManager.requestPermission(device, mPermissionIntent);
                    }


                    // The probe connection is closed at once. Only a non-null openDevice() result
                    // selects this device; otherwise the scan goes on to the next device.
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                    if (usbDeviceConnection != null)
                    {
                        usbDeviceConnection.close();
                        communication = new USBDeviceComm("USB Verifone ", context, device);
                        logger.d("Find USB VeriFone adapter " + device.getVendorId() + " " + device.getProductId());
                        break;
                    } else
                    {
                        logger.d("usbDeviceConnection = null");
                    }
                } else if ((USBFactory.paxVID == device.getVendorId()) &&
                        (USBFactory.PaxPID.contains(device.getProductId())))
                {
                    // Devices of the second pair are taken without a permission request or probe
                    // open.
                    communication = new USBPax(context, device);
                    logger.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());
                    break;
                } else if ((USBFactory.paxAndroidVID == device.getVendorId()) &&
                        (USBFactory.PaxAndroidPID.contains(device.getProductId())))
                {
                    communication = new USBDeviceComm("USB PAX Android ", context, device);
                    logger.d("Find USB PAX Android adapter " + device.getVendorId() + " " + device.getProductId());
                    break;
                }
            }
        } else
        {
            int productId = usbDevice.getProductId();
            int vendorId = usbDevice.getVendorId();

            if ((USBFactory.verifoneVID == vendorId) &&
                    (USBFactory.VerifonePID.contains(productId)))
            {
                logger.d("checking USB VeriFone adapter " + vendorId + " " + productId);
                communication = new USBDeviceComm("USB Verifone ", context, usbDevice);

            } else if ((USBFactory.paxVID == vendorId) &&
                    (USBFactory.PaxPID.contains(productId)))
            {
                logger.d("checking USB PAX adapter " + vendorId + " " + productId);
                communication = new USBPax(context, usbDevice);
            } else if ((USBFactory.paxAndroidVID == vendorId) &&
                    (USBFactory.PaxAndroidPID.contains(productId)))
            {
                logger.d("checking USB PAX adapter " + vendorId + " " + productId);
                communication = new USBDeviceComm("USB PAX Android ", context, usbDevice);
            }

        }
        logger.d("communication = " + communication);
        return communication;
    }
}
