/*
 * Holds the state and accessors shared by USB connections: the error code, the init and open
 * flags, and the UsbManager, device, connection, interface and endpoints that a subclass fills in
 * during open. init loads the connect and receive timeouts from Config once and sets error to OK.
 * open, read, write, close and destroy are left to subclasses such as USBDeviceComm.
 */
package ru.galtatra.communication.android;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.lib.Config;
import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.connector.utils.Utils;

public abstract class USBCommunication implements ICommunication {
	/**
	 * Stays NO_INIT until init runs, after which only subclass read, write or open failures change
	 * it.
	 */
	protected ICommunication.ErrorCommunication error = ICommunication.ErrorCommunication.NO_INIT;
	protected final String logName;
	protected ICommunication.DeviceType mDeviceType;
	
	protected String addErrDescription = "";
	
	protected boolean init = false;
	protected boolean open = false;
	protected boolean support = true;
	
	protected UsbManager mUsbManager = null;
	protected UsbDevice mUsbDevice;
	protected UsbEndpoint mOutEndpoint = null;
	protected UsbEndpoint mInEndpoint = null;
	protected UsbDeviceConnection mUSBConnection = null;
	protected UsbInterface mInterface = null;
	
	protected int connectTimeOut = 30;
	protected int receiveTimeOut = 30;
	/**
	 * name becomes logName, the prefix of every log message, and it may be an empty string.
	 */
	public USBCommunication(String name)
	{
		logName = name;
	}
	

	@Override
	public boolean init() {
		Utils.d(logName+"init");
		if(!init) {
			connectTimeOut = Config.GetParameter(PosExchange.ParameterId.CONNECT_TIMEOUT);
			receiveTimeOut = Config.GetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT);
			init = true;
			error = ICommunication.ErrorCommunication.OK;
		}
		return init;
	}

    @Override
    public boolean isInit() {
        return init;
    }
    
    @Override
    public boolean isOpen() {
        return open;
    }
	
	
    @Override
    public ICommunication.DeviceType getDeviceType() {
    	return mDeviceType;
    }    
	
    @Override
    public ICommunication.ErrorCommunication getError() {
    	return error;
    }  
    
    @Override
    public String getErrorDescription() {
    	return addErrDescription;
    }

    @Override
    public boolean isSupport() {
        return support;
    }
    
    @Override
    public void isSupport(boolean s) {
    	support = s;    	
    }
}
