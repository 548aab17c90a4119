/*
 * Adapts a USB host object from the com.pax.gl.commhelper library to the open, close, read and
 * write calls of USBCommunication. The constructor binds the UsbDevice to a host created by
 * PaxGLComm, and that one host serves every later call. open() connects it with 100 ms timeouts
 * and drains pending input. read() and write() pass through to recv() and send(), and close()
 * disconnects without discarding the host. open() needs the init flag and USB permission, and this
 * class itself never calls requestPermission.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import ru.galtatra.communication.IDevice;

public class USBPax extends USBCommunication
{
    private IComm device = null;

    public USBPax(Context context, UsbDevice usbDevice)
    {
        super("USB Pax ");

        mDeviceType = IDevice.DeviceType.USBTYPE;
        mUsbDevice = usbDevice;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent.getBroadcast(context, 0,
                                   new Intent("com.android.example.USB_PERMISSION"),
                                   0);
        ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
        usbHost.setUsbDevice(usbDevice, null, 0);

        device = usbHost;

        logger.d(logName + "Create USB " + usbHost);
    }

    @Override
    public boolean open()
    {
        logger.d(logName + "open");

        // ERR_OPEN stays unless connect() succeeds or the device is already open. A CommException
        // from the timeout setters or connect() is only logged and leaves open false.
        error = IDevice.ErrorNetwork.ERR_OPEN;
        if (!init)
        {
            error = IDevice.ErrorNetwork.NO_INIT;
        } else if (open)
        {
            logger.d(logName + "already open");
            error = IDevice.ErrorNetwork.OK;
        } else
        {
            boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);

            if (hasPermission && !open)
            {
                try
                {
                    device.setRecvTimeout(100);
                    device.setSendTimeout(100);
                    device.connect();
                    open = true;

                    byte[] buffer = new byte[1];
                    int countByte = 0;
                    // Reads one byte at a time until read() returns 0 (TIMEOUT) or -1 (ERR_READ),
                    // discarding stale input. read() catches CommException itself, so the drain
                    // cannot reach the catch below.
                    while (this.read(buffer) > 0)
                    {
                        countByte++;
                    }
                    // The drain's last read sets TIMEOUT; the device is open.
                    error = IDevice.ErrorNetwork.OK;
                    logger.d(logName + "!!!! open readed  " + countByte);
                } catch (CommException ce)
                {
                    logger.e(ce.getMessage());
                }
            } else if (!hasPermission)
            {
                // close() keeps device, so this instance connects once permission is granted.
                close();
                addErrDescription = "Request permission for USB device";
                logger.d(logName + "sets open " + open);
            }
        }

        if (error != IDevice.ErrorNetwork.OK)
        {
            logger.d(logName + "open error");
        }
        return isOpen();
    }

    @Override
    public boolean close()
    {
        logger.d(logName + "close");
        if (device != null)
        {
            try
            {
                // If disconnect() throws, ERR_CLOSE and the message are recorded, but the finally
                // block still clears open.
                device.disconnect();
            } catch (CommException cex)
            {
                error = IDevice.ErrorNetwork.ERR_CLOSE;
                addErrDescription = cex.getMessage();
                logger.d(logName + "addErrDescription");
            } finally
            {
                // device is kept, so open() can connect again.
                mInterface = null;
                mOutEndpoint = null;
                mInEndpoint = null;
                open = false;
            }
        }
        return !isOpen();
    }

    @Override
    public int write(byte[] writen)
    {
        // send() takes the whole array, so success reports writen.length. Null or empty input
        // returns 0, and a CommException returns -1 with ERR_WRITE.
        int result = 0;
        if (writen != null && writen.length > 0)
        {
            try
            {
                device.send(writen);
                result = writen.length;
            } catch (CommException cex)
            {
                result = -1;
                error = IDevice.ErrorNetwork.ERR_WRITE;
            }
        }
        return result;
    }


    @Override
    public int read(byte[] readed)
    {
        // Requests readed.length bytes and copies what arrives to the start of readed. No data
        // from recv() gives 0 with TIMEOUT; null or empty input returns 0 without changing error.
        int result = 0;
        if (readed != null && readed.length > 0)
        {
            try
            {
                byte[] temp = device.recv(readed.length);

                if ((temp != null) && (temp.length > 0))
                {
                    System.arraycopy(temp, 0, readed, 0, temp.length);
                    result = temp.length;
                }
                if (result <= 0)
                {
                    error = IDevice.ErrorNetwork.TIMEOUT;
                }
            } catch (CommException cex)
            {
                result = -1;
                error = IDevice.ErrorNetwork.ERR_READ;
            }
        }
        return result;
    }
}
