/*
 * Stand-in for com.pax.gl.commhelper.impl.PaxGLComm (a terminal maker's device SDK, not served by
 * the registries); only what communication.android.USBPax calls: getInstance(Context) and
 * createUsbHost(). The USB host works over UsbManager.openDevice and bulk transfers on the first
 * bulk IN/OUT endpoints.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.Arrays;

public class PaxGLComm {

    private static PaxGLComm instance = null;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    private static class UsbHost implements ICommUsbHost {

        /**
         * Largest length of one bulk transfer that every Android version accepts.
         */
        private static final int MAX_TRANSFER = 16384;

        private final UsbManager usbManager;
        private UsbDevice usbDevice = null;
        private UsbInterface usbInterface = null;
        private int interfaceIndex = 0;
        private int recvTimeout = 0;
        private int sendTimeout = 0;

        private UsbDeviceConnection connection = null;
        private UsbInterface claimed = null;
        private UsbEndpoint inEndpoint = null;
        private UsbEndpoint outEndpoint = null;
        /**
         * Bytes of the last IN transfer that recv has not handed out yet.
         */
        private byte[] pending = new byte[0];

        UsbHost(UsbManager usbManager) {
            this.usbManager = usbManager;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
            this.usbDevice = device;
            this.usbInterface = usbInterface;
            this.interfaceIndex = interfaceIndex;
        }

        @Override
        public void setRecvTimeout(int timeout) {
            recvTimeout = timeout;
        }

        @Override
        public void setSendTimeout(int timeout) {
            sendTimeout = timeout;
        }

        @Override
        public synchronized void connect() throws CommException {
            if (connection != null) {
                return;
            }
            if (usbManager == null || usbDevice == null) {
                throw new CommException("no USB device set");
            }

            UsbDeviceConnection conn;
            try {
                conn = usbManager.openDevice(usbDevice);
            } catch (SecurityException e) {
                throw new CommException("no permission for " + usbDevice.getDeviceName());
            }
            if (conn == null) {
                throw new CommException("cannot open " + usbDevice.getDeviceName());
            }

            if (usbInterface != null) {
                findEndpoints(usbInterface);
            } else {
                for (int i = Math.max(interfaceIndex, 0); i < usbDevice.getInterfaceCount() && claimed == null; i++) {
                    findEndpoints(usbDevice.getInterface(i));
                }
            }
            if (claimed == null) {
                conn.close();
                throw new CommException("no bulk IN/OUT endpoints on " + usbDevice.getDeviceName());
            }
            if (!conn.claimInterface(claimed, true)) {
                conn.close();
                int id = claimed.getId();
                claimed = null;
                inEndpoint = null;
                outEndpoint = null;
                throw new CommException("cannot claim interface " + id);
            }
            connection = conn;
            pending = new byte[0];
        }

        /**
         * Keeps the interface and its first bulk IN and OUT endpoints when it has both.
         */
        private void findEndpoints(UsbInterface intf) {
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (in == null && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else if (out == null && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = ep;
                }
            }
            if (in != null && out != null) {
                claimed = intf;
                inEndpoint = in;
                outEndpoint = out;
            }
        }

        @Override
        public synchronized void disconnect() throws CommException {
            if (connection == null) {
                return;
            }
            connection.releaseInterface(claimed);
            connection.close();
            connection = null;
            claimed = null;
            inEndpoint = null;
            outEndpoint = null;
            pending = new byte[0];
        }

        @Override
        public synchronized void send(byte[] data) throws CommException {
            if (connection == null) {
                throw new CommException("not connected");
            }
            int offset = 0;
            while (offset < data.length) {
                int length = Math.min(data.length - offset, MAX_TRANSFER);
                int sent = connection.bulkTransfer(outEndpoint, data, offset, length, sendTimeout);
                if (sent <= 0) {
                    throw new CommException("send failed after " + offset + " of " + data.length + " bytes");
                }
                offset += sent;
            }
        }

        /**
         * One IN transfer reads at least one packet, so that a short request does not overflow;
         * what the caller did not ask for is kept for the next call.
         */
        @Override
        public synchronized byte[] recv(int expLen) throws CommException {
            if (connection == null) {
                throw new CommException("not connected");
            }
            if (expLen <= 0) {
                return new byte[0];
            }
            if (pending.length == 0) {
                byte[] buf = new byte[Math.min(Math.max(expLen, inEndpoint.getMaxPacketSize()), MAX_TRANSFER)];
                // A timeout also gives a negative count: nothing was received.
                int received = connection.bulkTransfer(inEndpoint, buf, buf.length, recvTimeout);
                if (received <= 0) {
                    return new byte[0];
                }
                pending = Arrays.copyOf(buf, received);
            }
            int length = Math.min(expLen, pending.length);
            byte[] result = Arrays.copyOf(pending, length);
            pending = Arrays.copyOfRange(pending, length, pending.length);
            return result;
        }

        @Override
        public String toString() {
            return "UsbHost " + (usbDevice != null ? usbDevice.getDeviceName() : "-");
        }
    }
}
