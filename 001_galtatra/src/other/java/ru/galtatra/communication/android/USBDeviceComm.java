/*
 * Talks to a USB device over one pair of bulk endpoints through the Android USB host API. The
 * constructor asks for permission if it is missing. After init, open() checks permission again,
 * picks bulk endpoints on a data-class interface, claims that interface and drains pending input.
 * write() splits data into packets of the OUT endpoint's maximum size. read() goes through
 * InternalBufferManager, which keeps the rest of each received packet so later reads use it before
 * starting a new transfer.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;

/**
 * Class implement work with USB device
 */
public class USBDeviceComm extends USBCommunication {

    /**
     * Each refill copies at most this many bytes, and fewer when the IN endpoint's maximum packet
     * size is smaller.
     */
    private USBDeviceComm.InternalBufferManager mBuffer = new USBDeviceComm.InternalBufferManager(MAX_BULK_READ_SIZE);

    //region Bytes buffer
    private class InternalBufferManager {
        /**
         * Holds one received packet: mReadFrom is the next unread index and mRemainingBytesToRead
         * the count still unread.
         */
        private byte[] mUSBBuffer = null;
        private int mReadFrom = 0;
        private int mRemainingBytesToRead = 0;

        InternalBufferManager(int sizeBytes) {
            mUSBBuffer = new byte[sizeBytes];
        }

        /**
         * Fills dest by taking pending bytes first, then refilling with one bulk transfer (100 ms
         * timeout), and repeating. Example: dest of 10 bytes with 3 pending and a packet of 8
         * takes 3, then 7, leaving 1 for the next call. A transfer returning 0 or less sets
         * TIMEOUT and returns the count copied so far. An exception, including one from a null
         * endpoint or connection before open(), sets ERR_READ and returns -1 even after a partial
         * copy.
         */
        public int read(byte[] dest) {

            int bytesRead = 0;
            int result = 0;

            while (true) {
                // попробуем прочитать из внутреннего буфера
                bytesRead += readBytesFromBuffer(dest, bytesRead);

                if (bytesRead >= dest.length) {
                    break;
                } else {
                    // если придется еще раз читать , сначала флешнем буфер
                    try {
                        // The request is capped by the buffer length, so the copy below always
                        // fits, and by the endpoint's packet size.
                        int size = Math.min(mUSBBuffer.length, mInEndpoint.getMaxPacketSize());
                        byte[] tempArr = new byte[size];
                        result = mUSBConnection.bulkTransfer(mInEndpoint, tempArr, size, 100);
                        if (result > 0) {
                            // This branch is reached only when readBytesFromBuffer has used up
                            // every pending byte, so flushing loses nothing; resetting mReadFrom
                            // to 0 matches the copy to offset 0.
                            flush();
                            System.arraycopy(tempArr, 0, mUSBBuffer, 0, size);
                            // Only result bytes are valid, even though size bytes were copied.
                            mRemainingBytesToRead = result;
                        } else {
                            error = IDevice.ErrorNetwork.TIMEOUT;
                            return bytesRead;
                        }
                    } catch (Exception e) {
                        error = IDevice.ErrorNetwork.ERR_READ;
                        return -1;
                    }

                }
            }
            return bytesRead;
        }

        /**
         * Copies the smaller of the space left in dest and the pending count. Example: dest length
         * 4, startFrom 1 and 5 pending copies 3 and leaves 2.
         */
        private int readBytesFromBuffer(byte[] dest, int startFrom) {

            int howMuchWeCanCopy = (dest.length - startFrom) > mRemainingBytesToRead ?
                    mRemainingBytesToRead :
                    dest.length - startFrom;
            System.arraycopy(mUSBBuffer, mReadFrom, dest, startFrom, howMuchWeCanCopy);
            mReadFrom += howMuchWeCanCopy;
            mRemainingBytesToRead -= howMuchWeCanCopy;
            return howMuchWeCanCopy;
        }

        private void flush() {
            Arrays.fill(mUSBBuffer, (byte) 0);
            mReadFrom = 0;
            mRemainingBytesToRead = 0;
        }
    }
    //endregion

    /**
     * Constructor class
     *
     * @param name device name
     */
    public USBDeviceComm(String name, Context context, UsbDevice usbDevice) {
        super(name);

        mDeviceType = IDevice.DeviceType.USBTYPE;
        mUsbDevice = usbDevice;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The request is asynchronous and its answer arrives as a broadcast; open() checks
        // hasPermission again instead of relying on it. An exception here is only logged.
        try {
            // permission
            if (!mUsbManager.hasPermission(mUsbDevice)) {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                logger.i("USBVerifone:  Request permission for USB device");
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        } catch (Exception e) {
            logger.d(getName() + e.getMessage());
        }


        logger.d(logName + "Create");
    }

    /**
     * Connect setup
     *
     * @return true if init is ok
     */
    @Override
    public boolean init(IParameters param) {
        // open() returns NO_INIT until isInit() is true.
        return super.init(param);
    }

    @Override
    public boolean open() {
        logger.d(logName + "open");

        boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);
        logger.d(logName + "hasPermission = " + hasPermission);

        // ERR_OPEN is the default outcome; only a claimed interface or an already-open device sets
        // OK.
        error = IDevice.ErrorNetwork.ERR_OPEN;
        if (!isInit()) {
            error = IDevice.ErrorNetwork.NO_INIT;
        } else if (hasPermission && !open) {
            mUSBConnection = mUsbManager.openDevice(mUsbDevice);
            if (mUSBConnection != null) {
                for (int nIf = 0; nIf < mUsbDevice.getInterfaceCount(); nIf++) {
                    UsbInterface mUsbInterface = mUsbDevice.getInterface(nIf);
                    // Only data-class interfaces with subclass and protocol 0 are searched. The
                    // first bulk OUT and first bulk IN endpoints are kept, and the search stops
                    // once both are set. mInterface is the first such interface with any bulk
                    // endpoint.
                    if (mUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA &&
                            mUsbInterface.getInterfaceSubclass() == 0 &&
                            mUsbInterface.getInterfaceProtocol() == 0) {
                        for (int nEp = 0; nEp < mUsbInterface.getEndpointCount(); nEp++) {
                            UsbEndpoint tmpEndpoint = mUsbInterface.getEndpoint(nEp);
                            if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (mOutEndpoint == null && tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    mOutEndpoint = tmpEndpoint;
                                } else if (mInEndpoint == null && tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    mInEndpoint = tmpEndpoint;
                                }
                                if (mInterface == null) {
                                    mInterface = mUsbInterface;
                                }
                            }
                        }
                        if (mOutEndpoint != null && mInEndpoint != null) {
                            break;
                        }
                    }
                }
                if (mOutEndpoint != null && mInEndpoint != null) {
                    // The true argument forces the claim, disconnecting a kernel driver from the
                    // interface if needed.
                    if (mUSBConnection.claimInterface(mInterface, true)) {
                        error = IDevice.ErrorNetwork.OK;
                        open = true;

                        byte[] buffer = new byte[1];
                        int countByte = 0;
                        // Discards stale input one byte at a time. The loop ends at the first read
                        // returning 0 (timeout) or -1 (error).
                        while (this.read(buffer) > 0) {
                            countByte++;
                        }
                        // The drain's last read sets TIMEOUT; the device is open.
                        error = IDevice.ErrorNetwork.OK;
                        logger.d(logName + "!!!! open readed  " + countByte);
                    } else {
                        // A failed claim clears all connection state so the next open() starts
                        // over, and error stays ERR_OPEN.
                        mUSBConnection.releaseInterface(mInterface);
                        mUSBConnection.close();
                        mUSBConnection = null;
                        mInterface = null;
                        mInEndpoint = null;
                        mOutEndpoint = null;
                    }
                } else {
                    // No data interface with both bulk endpoints: the connection is not kept.
                    close();
                }

            } else {
                logger.d("mUsbManager.openDevice(mUsbDevice) is null");
            }
        } else if (!hasPermission) {
            // Within this class, permission is requested only by the constructor. Here the caller
            // just gets the message in addErrDescription.
            close();
            logger.d(logName + "sets open " + open);
            addErrDescription = "Request permission for USB device";
        }  else if (open) {
            logger.d(logName + "already open");
            error = IDevice.ErrorNetwork.OK;
        }

        if (error != IDevice.ErrorNetwork.OK) {
            logger.d(logName + "open error");
        }
        return isOpen();
    }

    @Override
    public boolean close() {
        logger.d(logName + "close");
        // If close() throws, the fields are left unchanged and open stays true, with ERR_CLOSE and
        // the message recorded.
        if (mUSBConnection != null) {
            try {
                mUSBConnection.close();
                mUSBConnection = null;
                mInterface = null;
                mOutEndpoint = null;
                mInEndpoint = null;
                open = false;
            } catch (RuntimeException rEx) {
                error = IDevice.ErrorNetwork.ERR_CLOSE;
                addErrDescription = rEx.getMessage();
                logger.d(logName + "addErrDescription");
            }
        }
        return !isOpen();
    }

    /**
     * Send messages
     *
     * @param writen array of byte writen
     * @return write number bytes
     * -1 - if error
     */
    @Override
    public int write(byte[] writen) {
        // Sends chunks of the OUT endpoint's maximum packet size with a 50 ms timeout each; for
        // example, 150 bytes with packets of 64 go as 64, 64 and 22. An exception, such as a null
        // endpoint before open(), returns -1 with ERR_WRITE.
        int result = 0;
        if (writen != null && writen.length > 0) {
            try {
                int maxPacketSize = mOutEndpoint.getMaxPacketSize();
                while (result < writen.length) {
                    int size = Math.min(writen.length - result, maxPacketSize);
                    byte[] bufTemp = new byte[size];
                    System.arraycopy(writen, result, bufTemp, 0, size);

                    int send = mUSBConnection.bulkTransfer(mOutEndpoint, bufTemp, size, 50);
                    // A transfer returning 0 is counted as the whole chunk sent.
                    if (send == 0) {
                        send = size;
                    }

                    if (send < 0) {
                        error = IDevice.ErrorNetwork.ERR_WRITE;
                        // A failure on the first chunk returns the negative transfer result; a
                        // later failure returns the bytes sent before it.
                        if (result == 0) {
                            result = send;
                        }

                        break;
                    }
                    result += send;
                }

            } catch (Exception e) {
                result = -1;
                error = IDevice.ErrorNetwork.ERR_WRITE;
            }
        }
        return result;
    }

    /**
     * Read array byte from interface
     *
     * @param readed array of byte received
     * @return number of received bytes. -1 if error.
     */
    @Override
    public int read(byte[] readed) {
        int bytesRead = 0;
        // Null or empty input returns 0 without touching the buffer or the device.
        if (readed != null && readed.length > 0) {
            bytesRead = mBuffer.read(readed);
        }
        return bytesRead;
    }

}
