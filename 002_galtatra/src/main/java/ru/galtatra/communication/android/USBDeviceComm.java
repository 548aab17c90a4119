/*
 * Talks to a USB device through a CDC data interface with bulk transfers. The constructor requests
 * permission for the device. open then needs both init and granted permission: it opens the
 * device, picks bulk OUT and IN endpoints from interfaces with CDC data class, subclass 0 and
 * protocol 0, and claims the interface. write splits data into packets no larger than the OUT
 * endpoint's maximum packet size, and read takes at most one packet. destroy closes the
 * connection, while close only logs.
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

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.utils.Utils;

public class USBDeviceComm extends USBCommunication {
	
	/**
	 * Android's requestPermission returns at once and reports the user's choice by broadcasting
	 * the given intent. Until permission is granted, hasPermission stays false and open fails.
	 */
	public USBDeviceComm(final String name, Context context, final UsbDevice usbDevice) {
		super(name);
		mDeviceType = ICommunication.DeviceType.USBTYPE;
		this.mUsbDevice = usbDevice;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // sending permission request
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
		Utils.d(logName+"Create");
	}
	
	@Override	
	public boolean open() {
		Utils.d(logName+"open");
		ErrorCommunication stat = ErrorCommunication.ERR_OPEN;
		boolean hasPerm = mUsbManager.hasPermission(mUsbDevice);
		Utils.d("hasPermission = " + hasPerm);
		if(!init) {
			stat = ErrorCommunication.NO_INIT;
		}
		else if(!hasPerm || open ) {
			if(open){
				Utils.d(logName+"already open");
				stat = ErrorCommunication.OK;
			}
		}
		else { 
			mUSBConnection = mUsbManager.openDevice(mUsbDevice);
			if(mUSBConnection != null) {
				for (int nIf = 0; nIf < mUsbDevice.getInterfaceCount(); nIf++) {
					UsbInterface mUsbInterface = mUsbDevice.getInterface(nIf);
					if (   (mUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
						&& (mUsbInterface.getInterfaceSubclass() == 0x00)
						&& (mUsbInterface.getInterfaceProtocol() == 0x00))
					{
						for (int nEp = 0; nEp < mUsbInterface.getEndpointCount(); nEp++)
						{
							UsbEndpoint tmpEndpoint = mUsbInterface.getEndpoint(nEp);
	
							if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
							{
								// Keeps the first bulk OUT and the first bulk IN endpoint found.
								// mInterface is set to the interface holding the first bulk
								// endpoint seen.
								if ((mOutEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT))
								{
									mOutEndpoint = tmpEndpoint;
								}
								else if ((mInEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN))
									{
									mInEndpoint = tmpEndpoint;
								}
								if (mInterface == null)
								{
									mInterface = mUsbInterface;
								}
							}
							
						}
						if((mOutEndpoint != null) && (mInEndpoint != null))
						{
							break; // found required bulk interfaces
						}
					}
				}
				if((mOutEndpoint != null) && (mInEndpoint != null)) {
					// assert both in/out found
					if(mUSBConnection.claimInterface(mInterface, true)) {
						stat = ICommunication.ErrorCommunication.OK;
						open = true;
					}
					else
					{
						// A failed claim releases and closes the connection and clears the
						// interface and endpoints, so a later open starts from nothing.
						mUSBConnection.releaseInterface(mInterface);
						mUSBConnection.close();
						mUSBConnection = null;						
						mInEndpoint = null;
						mOutEndpoint = null;
						mInterface = null;
					}
				}
				else {
					// No data interface with both bulk endpoints: the connection is not kept.
					mUSBConnection.close();
					mUSBConnection = null;
				}
			}
			else {
				Utils.d("mUsbManager.openDevice(mUsbDevice) is null");
			}
		}
		if(stat != ICommunication.ErrorCommunication.OK) {
			Utils.d(logName+"open error");
		}
		return open;
	}
	
	
	@Override
	public boolean close() {
		Utils.d(logName+"close");
		return true;
	}

	@Override	
	public int write(byte[] writen) {
		int res = 0;
		if ((writen != null) && (writen.length > 0)) {
			try {
				int maxSz = mOutEndpoint.getMaxPacketSize();
				int wrote = 0;
				// Sends data in packets no larger than the endpoint's maximum packet size. For
				// example, 150 bytes with a 64-byte maximum go out as 64, 64 and 22 bytes, and the
				// third packet brings start + wrote to 150, which is returned. A bulkTransfer
				// result of 0 is treated as the whole packet sent. Any exception returns -1 and
				// sets ERR_WRITE.
				for(int start=0; start < writen.length; start+=wrote) {
					int remain = writen.length - start;
					int portion = Math.min(remain, maxSz);
					byte[] bufTemp = new byte[portion];
					System.arraycopy(writen, start, bufTemp, 0, portion);
					// Each packet waits at most 50 ms.
					wrote = mUSBConnection.bulkTransfer(mOutEndpoint, bufTemp, portion, 50);
					if(wrote == 0) {
						wrote = portion;
					}
					if(wrote > 0) { 
						if((start + wrote) == writen.length) {
							// last portion sent
							res += start + wrote;
							break;
						}
					}
					else {
						error = ICommunication.ErrorCommunication.ERR_WRITE;
						// bytes already sent, or the error code if nothing was sent
						res = start;
						if(res == 0) {
							res = wrote;
						}
						break;
					}
				}
			}
			catch(Exception e) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_WRITE;
			}
		}
		return res;
	}
	
	@Override	
	public int read(byte[] readed) {
		int res = 0;
		if ((readed != null) && (readed.length > 0)) {
			try {
				// Reads at most one packet, waiting up to 100 ms, and returns bulkTransfer's
				// result directly. A negative result (failure or timeout) does not set error; only
				// an exception sets ERR_READ and returns -1.
				int portion = Math.min(readed.length, mInEndpoint.getMaxPacketSize());
				res = mUSBConnection.bulkTransfer(mInEndpoint, readed, portion, 100);
			}
			catch(Exception e) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_READ;
			}
		}
		return res;
	}
	   
	@Override
	public void destroy() {
		if(mUSBConnection != null)  { 
			mUSBConnection.close();
			mUSBConnection = null;
		}
		mInterface = null;
		mOutEndpoint = null;
		mInEndpoint = null;
		mUsbManager = null;
		open = false;
	}
}
