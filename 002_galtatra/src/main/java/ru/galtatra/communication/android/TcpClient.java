/*
 * Connects to a terminal at a fixed IP address and port over TCP and exchanges raw bytes through
 * blocking socket streams. The public constructor checks the address, and init loads the timeouts
 * from Config and sets error to OK. open must follow init: it connects a SocketChannel in
 * non-blocking mode, polls until the connection completes or connectTimeOut runs out, then
 * switches to blocking mode. read and write use the streams that open stored, and close and
 * destroy close the channel and clear them.
 */
package ru.galtatra.communication.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.lib.Config;
import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.connector.utils.Utils;

public class TcpClient  implements ICommunication {
	private static int delaySec = 1000;
	ErrorCommunication error = ErrorCommunication.NO_INIT;
	private InputStream mInputStream = null; 
	private OutputStream mOutputStream = null; 
	
	private SocketChannel mSocketChannel = null;
	private String terminalIPAddress = null;
	private int terminalIPPort = 0;
	private String logName = "TCPIP ";
	private DeviceType mDeviceType;
	private boolean support;
	private String addErrDescription;
	private boolean init;
	private boolean open;
	private int connectTimeOut;
	private int receiveTimeOut;	


	/**
	 * Sets the defaults shared by every instance and is called first by the public constructor.
	 * Until init runs, both timeouts stay at 30.
	 */
	private TcpClient() 	{
		init = false;
		open = false;
		support = true;
		addErrDescription = "";
		connectTimeOut = 30;
		receiveTimeOut = 30;
		mDeviceType = DeviceType.TCPIPTYPE;
        Utils.d(logName+"Create TCPIP connection");
	}	
	
	/**
	 * Logs and then throws IllegalArgumentException for a null or empty ip or for a port outside
	 * 1..65535. For example, port 0 or 70000 is rejected before any field is set.
	 */
	public TcpClient(String ip, int port) 	{
		this();
		if (     (ip == null) || (ip.isEmpty()) || 
                 (port <= 0)  || (port > 0xFFFF))
      {
          Utils.e(logName + "Network error. IP address is " + ip + " port is " + port);
          throw new IllegalArgumentException("Network error. IP address is " + ip + " port is " + port);
      }
		terminalIPAddress = ip;      
		terminalIPPort = port;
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
	public boolean init() 	{
        Utils.d(logName+"init");
		boolean res = init;
		if (! init) {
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
		// res starts as ERR_OPEN so that every path short of the success block counts as a
		// failure. error is written only on failure, so a successful open keeps the OK that init
		// set.
		ICommunication.ErrorCommunication res = ICommunication.ErrorCommunication.ERR_OPEN;
		if(!init)
		{
			res = ICommunication.ErrorCommunication.NO_INIT;
		}
		else if((terminalIPAddress == null) || (terminalIPPort == 0)) {
			Utils.e(logName+"IP address is " + terminalIPAddress +" IP port is " + terminalIPPort);
		}
		else {
			try {
				mSocketChannel = SocketChannel.open();
				// Non-blocking connect, so finishConnect() can be polled with a bounded wait. Each
				// poll sleeps delaySec (1000 ms) and decrements countdown, which starts at connectTimeOut
				// on every open; a value of 30 allows about 30 one-second waits.
				int countdown = connectTimeOut;
				mSocketChannel.configureBlocking(false);
				SocketAddress remote = new InetSocketAddress(terminalIPAddress, terminalIPPort);
				mSocketChannel.connect(remote);
                Utils.d(logName+"connect to "+terminalIPAddress+":"+ terminalIPPort);
				
				 while(!mSocketChannel.finishConnect())  {
					try {
						// On timeout the channel is closed and set to null, and the check after
						// the loop treats that as a failure. If close throws, break is skipped and
						// polling carries on with the same channel.
						if(--countdown < 0) {
							try{
								mSocketChannel.close();
								mSocketChannel = null;
								break;
							} 
							catch (Exception e1){ }
						}
						Thread.sleep(delaySec);
					} 
					catch (InterruptedException ie) {
                        Utils.d(logName+"Wait connect error "+ ie.getMessage());
						try{
							mSocketChannel.close();
							mSocketChannel = null;
						} 
						catch (Exception e1){ 
                            Utils.d(logName+"mSocketChannel.close error "+ e1.getMessage());
							continue;
						}
						break;
					}
				}
				if(mSocketChannel != null) {
                    Utils.d(logName+"mSocketChannel next");
					// Blocking mode is needed for the socket streams below. setSoTimeout(delaySec)
					// limits each read to 1000 ms.
					mSocketChannel.configureBlocking(true);
					mSocketChannel.socket().setSoTimeout(delaySec);
					mInputStream = mSocketChannel.socket().getInputStream();
					mOutputStream = mSocketChannel.socket().getOutputStream();
					res = ICommunication.ErrorCommunication.OK;
					open = true;
				}
			} 
			catch (Throwable ex) {
                Utils.d(logName+"connect error "+ ex.getMessage());
				if (mSocketChannel != null) {
					try{ mSocketChannel.close(); } catch (Exception e1){ }
				}
				mSocketChannel = null;
				mInputStream = null;
				mOutputStream = null;
			}
		}
		if(res != ICommunication.ErrorCommunication.OK) {
            Utils.d(logName+"open error");
			error = res;
		}
		return open;
	}

	@Override
	public int read(byte[] readed) {
		int res = 0;
		if ((readed != null) && (readed.length > 0)) {
			try {
				res = mInputStream.read(readed);
			}
			catch (IOException e) {
				res = -1;
				error = ICommunication.ErrorCommunication.ERR_READ;
			}
		}
		return res;
	}
	   
	@Override
	public int write(byte[] writen) {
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
		if (mSocketChannel != null) {
            try {
                mSocketChannel.close();
                return true;
            } catch (IOException e) {
                Utils.e(logName+"Socket Disconnect error "+e.getMessage());
            } 
            finally {
            	mSocketChannel = null;
    			mInputStream = null;
    			mOutputStream = null;
			}
 		}
		return true;
	}

	@Override
	public DeviceType getDeviceType() {
		return mDeviceType;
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
	public void destroy() {
		close();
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
