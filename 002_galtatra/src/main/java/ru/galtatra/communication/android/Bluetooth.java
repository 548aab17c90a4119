/*
 * Connects to a paired Bluetooth device, chosen by name, over an RFCOMM socket and exchanges raw
 * bytes through that socket's streams. getBluetooth creates an instance only when the platform has
 * a default adapter. init must run before open: it loads the timeouts from Config and changes
 * error from NO_INIT to OK. open then searches the bonded devices and connects, and read and write
 * use the streams that open stored. close and destroy close the socket and clear the streams, and
 * open failures leave a text in addErrDescription.
 */
package ru.galtatra.communication.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.lib.Config;
import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.connector.utils.Utils;

public class Bluetooth implements ICommunication 
{
	private static int delaySec = 1000;
	private ICommunication.ErrorCommunication error = ICommunication.ErrorCommunication.NO_INIT;
	private String bluetoothName = null;
	private InputStream	 mInputStream  = null; 
	private OutputStream mOutputStream = null; 
	
	private String logName = "Bluetooth ";
	private ICommunication.DeviceType mDeviceType;
	private BluetoothSocket btSocket = null;
	
	private boolean support;
	private String addErrDescription;
	private boolean open;
	private boolean init;
	private int connectTimeOut;
	private int receiveTimeOut;	

	
	/**
	 * Private so that instances come only from getBluetooth. A null or empty name throws
	 * IllegalArgumentException. Both timeouts stay at 30 until init replaces them with the Config
	 * values.
	 */
	private Bluetooth(String btName) {
		open = false;
		init = false;
		support = true;
		addErrDescription = "";
		mDeviceType = ICommunication.DeviceType.BLUETOOTHTYPE;
		error = ICommunication.ErrorCommunication.NO_INIT;
		connectTimeOut = 30;
		receiveTimeOut = 30;
		if(btName == null || btName.isEmpty()) {
			throw new IllegalArgumentException("Bluetooth name is empty");
		}
		Utils.d(logName+"Create Bluetooth connection");
		bluetoothName = btName;      
	}
	
	/**
	 * Returns null when the device has no Bluetooth adapter, so callers must check the result. A
	 * disabled adapter still yields an instance, and open is what reports that case.
	 */
	public static Bluetooth getBluetooth(String btName) {
		// Проверяем доступен ли BT на устройстве
		Bluetooth res = null;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter != null){
			Utils.d("checking BT adapter");
			btAdapter.isEnabled();
			res = new Bluetooth(btName);
		}
		return res;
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
	public boolean init() {
		Utils.d(logName+"init");
		boolean res = init;
		if(! init)
		{
			connectTimeOut = Config.GetParameter(PosExchange.ParameterId.CONNECT_TIMEOUT);
			receiveTimeOut = Config.GetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT);
			res = init = true;
			error = ICommunication.ErrorCommunication.OK;
		}
		return res;
	}

	@Override
	public boolean open() {
		Utils.d(logName+"open");
		// status starts as ERR_OPEN, so every branch that does not reach the success block reports
		// a failure. When init has not run, error is not touched and keeps its NO_INIT value.
		ICommunication.ErrorCommunication status = ICommunication.ErrorCommunication.ERR_OPEN;
		if(!init)
		{
			status = ICommunication.ErrorCommunication.NO_INIT;
		} else {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				Utils.e(logName + "bluetooth adapter not found");
				addErrDescription = "bluetooth adapter not found";
			} 
			else{
				if(!btAdapter.isEnabled()) {
					Utils.e(logName + "bluetooth adapter disabled");
					addErrDescription = "bluetooth adapter disabled";
				}
				else {
					Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
					if ((pairedDevices == null) || (pairedDevices.size() < 1)) {
						Utils.e(logName + "bluetooth not paired devices");
						addErrDescription = "bluetooth not paired devices";
					}
					else{
						boolean found = false;
						for (BluetoothDevice device : pairedDevices) {
							// Only the first bonded device whose name equals bluetoothName is
							// tried. The break below ends the search after that one attempt,
							// whether or not it connected.
							if((device.getBondState() == BluetoothDevice.BOND_BONDED) && (bluetoothName.equals(device.getName()))) {
								found = true;
								try {
									btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
									btSocket.connect();
									mInputStream  = btSocket.getInputStream();
									mOutputStream = btSocket.getOutputStream();
								} 
								catch (IOException e) {
									// A failed connect closes any partly made socket and clears
									// all three fields. The btSocket == null test below relies on
									// this to detect the failure.
									try { 
										if(btSocket != null)
											btSocket.close();
									} 
									catch (IOException e2) {} 
									finally { 
										btSocket = null;
										mInputStream  = null; 
										mOutputStream = null; 
									}
								} 
								finally { 
									btAdapter.cancelDiscovery(); 
								}
								break;
							}
						}
						// found separates a matching device that would not connect from no bonded
						// device with that name, and each case gets its own error text.
						if (btSocket == null) {
							if(found) {
								Utils.e(logName + "bluetooth connect error");
								addErrDescription = "bluetooth connect error";
							}
							else {
								Utils.e(logName + "bluetooth device not found");
								addErrDescription = "bluetooth device not found";
							}
						}
						else{
							Utils.a("open");
							// Clears the text left by an earlier failed open so that
							// getErrorDescription matches the new OK state.
							addErrDescription = "";
							status = ICommunication.ErrorCommunication.OK;
							open = true;
						}
					}
				}
			}
			error = status;
		}
		return open;
	}

	@Override
	public int read(byte[] readed)
	{
		int res = 0;
		if ((readed != null) && (readed.length > 0)) {
			try {
				if (mInputStream.available() > 0)
					res = mInputStream.read(readed);
				if(res == 0) {
					Thread.sleep(100);
				}
			}
			catch (IOException e1) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_READ;
			}
			catch (InterruptedException e2) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_READ;
			}
		}
		return res;
	}
	   
	@Override
	public int write(byte[] writen)
	{
		int res = 0;
		if ((writen != null) && (writen.length > 0)) {
			try {
				mOutputStream.write(writen);
				res = writen.length;
			}
			catch (IOException e) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_WRITE;
			}
		}
		return res;
	}   
	
	@Override
	public boolean close() {
		Utils.d(logName+"close");
		open = false;
		if (btSocket != null) {
            try {
                btSocket.close();
                return true;
            } catch (IOException e) {
                Utils.e(logName+"Socket Disconnect error "+e.getMessage());
            } 
            finally {
				btSocket = null;
				mInputStream  = null; 
				mOutputStream = null; 
			}
 		}
		return true;
	}

	@Override
	public ICommunication.DeviceType getDeviceType() {
		return mDeviceType;
	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public ErrorCommunication getError() {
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
