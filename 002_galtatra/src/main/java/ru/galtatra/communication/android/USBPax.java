/*
 * Carries terminal exchange over the USB host channel of the PAX GL comm library. The constructor
 * binds a UsbDevice to an ICommUsbHost, open() connects it once USB permission is held, write()
 * and read() pass byte arrays through send and recv, and destroy() disconnects and drops the
 * channel. The init, open and error flags and the UsbManager fields are inherited from
 * USBCommunication and updated here. After destroy the channel is null, so a later write or read
 * fails inside its try and returns -1.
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

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.utils.Utils;

/**
 * Класс управления обменом с терминалом USB
 */
public class USBPax extends USBCommunication{
    private IComm device = null;

    /**
     * Конструктор
     *
     * @param context - контекст приложения
     * @param usbdev  - ссылка на USB устройство
     */
    public USBPax(Context context, UsbDevice usbdev) {
        super("USB Pax ");

        mDeviceType = ICommunication.DeviceType.USBTYPE;
        mUsbDevice = usbdev;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);

        // The channel is created here but not connected; connecting happens in open().
        PaxGLComm paxGlComm = PaxGLComm.getInstance(context);
        ICommUsbHost icommUsbHost = paxGlComm.createUsbHost();
        icommUsbHost.setUsbDevice(usbdev, null, 0);
        device = icommUsbHost;

        Utils.d(logName + "Create USB " + icommUsbHost);
    }

    /**
     * Открывает канал обмена
     *
     * @return true - успешно, fasle - ошибка
     */
    @Override
    public boolean open() {
        Utils.d(logName + "open");
        ErrorCommunication err = ErrorCommunication.ERR_OPEN;

        // The result is the open flag, not err: without permission, or when connect throws, open
        // stays false and false is returned. No permission request is made here.
        if (!init) {
            err = ErrorCommunication.NO_INIT;
        } else if (open) {
            Utils.d(logName + "already open");
            err = ErrorCommunication.OK;
        } else {
            boolean permited = mUsbManager.hasPermission(mUsbDevice);

            if (permited && !open) {
                try {
                    // Each send and receive call is limited to 100 ms.
                    device.setRecvTimeout(100);
                    device.setSendTimeout(100);
                    device.connect();
                    open = true;
                    err = ErrorCommunication.OK;
                }catch (CommException e) {
                    Utils.e(e.getMessage());
                }
            }
        }
        if (err != ErrorCommunication.OK)
            Utils.d(logName + "open error");
        return open;
    }

    /**
     * Закрывает канал обмена
     *
     * @return true - успешно, fasle - ошибка
     */
    @Override
    public boolean close() {
        Utils.d(logName + "close");
        return true;
    }

    /**
     * Отправляет данные на терминал
     * @param writen - блок данных для отправки
     * @return - количество переданных байт или -1 в случае, ошибки
     */
    @Override
    public int write(byte[] writen) {
        // Returns 0 for a null or empty buffer, the full length when send does not throw, and -1
        // with error set to ERR_WRITE on any exception.
        int writenData = 0;

        if (writen != null && writen.length > 0) {
            try {
                device.send(writen);
                writenData = writen.length;
            } catch (Exception e) {
                writenData = -1;
                error = ErrorCommunication.ERR_WRITE;
            }
        }
        return writenData;
    }

    /**
     * Принимает данные от терминала
     *
     * @param readed - блок данных в который помещаются принимаемые данные
     * @return - количество принятых байт или -1 в случае, ошибки
     */
    @Override
    public int read(byte[] readed) {
        int readedData = 0;
        if (readed != null && readed.length > 0) {
            try {
                // Asks for at most the buffer's length and copies what arrives to its start. A
                // null or empty reply returns 0; any exception returns -1 and sets ERR_READ.
                byte[] temp = device.recv(readed.length);
                if (temp != null && temp.length > 0) {
                    System.arraycopy(temp, 0, readed, 0, temp.length);
                    readedData = temp.length;
                }
            } catch (Exception e) {
                readedData = -1;
                error = ErrorCommunication.ERR_READ;
            }
        }
        return readedData;
    }

    /**
     * Уничтожает объект обмена и освобождает связанные с ним ресурсы.
     */
    @Override
    public void destroy() {
        Utils.d(logName + "destroy");

        if(device != null) {
            try {
                device.disconnect();
                Utils.d(logName + "disconnected");
            }catch (CommException e) {
                Utils.d(logName + "disconnect: " + e.getMessage());
            }
            finally {
                // The reference is dropped even when disconnect throws, so a second destroy skips
                // disconnect and only resets the fields.
                device = null;
            }
        }

        mOutEndpoint = null;
        mInEndpoint = null;
        mUsbManager = null;
        open = false;


    }

}
