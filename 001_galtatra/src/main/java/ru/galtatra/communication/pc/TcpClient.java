/*
 * Presents a plain TCP connection to the terminal address from DeviceParameters as an IDevice.
 * init builds an unconnected Socket with a one-second read timeout, open connects it lazily, and
 * read and write call open first. close shuts the socket and clears isInit. A new init, which
 * builds a fresh Socket, is then needed before the next exchange, since a closed Socket cannot
 * connect again.
 */
package ru.galtatra.communication.pc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public class TcpClient implements IDevice {

    /**
     * Null until init runs or a call sets it.
     */
    private ErrorNetwork error ;

    private String addErrDescription;
    private Socket client;
    private boolean isInit;
    private boolean isOpen;
    private SocketAddress termAddr;
    private static Log logger = Log.getInstance();

    @Override
    public boolean init(IParameters param) {

        // A repeat call while initialised changes nothing and returns true.
        if (!isInit) {

            DeviceParameters deviceParameters = null;

            if (param instanceof DeviceParameters) {

                deviceParameters = (DeviceParameters) param;
                termAddr = deviceParameters.getIpAddress();
                client = new Socket();
                try {
                    // Reads then wait at most 1000 ms before SocketTimeoutException, which read
                    // reports as TIMEOUT; if setting the timeout fails, init still goes on.
                    client.setSoTimeout(1000);
                } catch (SocketException e) {
                    logger.e(this.getClass().getName(), e);
                }

                logger.i(termAddr.toString());

                isInit = true;

                error = ErrorNetwork.OK;
            }
            else error = ErrorNetwork.ERR_INIT_PARAMS;
        }

        return isInit;
    }

    @Override
    public boolean open() {

        if (!isInit) error = ErrorNetwork.NO_INIT;
        else if (isOpen) error = ErrorNetwork.OK;
        else {
            try {

                client.connect(termAddr);
                // false keeps Nagle's algorithm on, so small writes may be coalesced before
                // sending.
                client.setTcpNoDelay(false);
                isOpen = true;

            } catch (Exception ex) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = ex.getMessage();
            }
        }

        return isOpen;
    }

    @Override
    public int read(byte[] readed) {

        int result = -1;

        if ((readed != null) && (readed.length > 0)) {

            if (open()) {

                try {
                    // Asks for no more than the socket receive buffer size, and otherwise for the
                    // whole array.
                    int readBytes = Math.min(readed.length, client.getReceiveBufferSize());

                    if (readBytes > 0) {
                        // One read returns whatever has arrived, and only a full readBytes counts
                        // as OK. With a 64-byte array and 10 bytes arrived, 10 is returned with
                        // ERR_READ; end of stream returns -1 with ERR_READ.
                        result = client.getInputStream().read(readed);
                        error = (result == readBytes ? ErrorNetwork.OK : ErrorNetwork.ERR_READ);
                    }
                    else {
                        error = ErrorNetwork.OK;
                    }
                } catch (SocketException ex) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = ex.getMessage();
                } catch (SocketTimeoutException ex) {
                    // SocketTimeoutException is not a SocketException, so the 1000 ms read timeout
                    // reaches this branch.
                    error = ErrorNetwork.TIMEOUT;
                    addErrDescription = ex.getMessage();
                } catch (Exception ex) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = ex.getMessage();
                }
            }
        } else error = ErrorNetwork.ERR_READ;

        return result;
    }

    @Override
    public int write(byte[] writen) {

        int result = -1;

        // A null array returns -1 without touching error.
        if (writen != null) {

            if (open()) {

                if (isOpen) {

                    try {
                        // The whole array is handed to the stream in one write; result is its
                        // length.
                        client.getOutputStream().write(writen);
                        result = writen.length;
                        error = ErrorNetwork.OK;
                    } catch (SocketException ex) {
                        error = ErrorNetwork.ERR_WRITE;
                        addErrDescription = ex.getMessage();
                    } catch (SocketTimeoutException ex) {
                        error = ErrorNetwork.TIMEOUT;
                        addErrDescription = ex.getMessage();
                    } catch (Exception ex) {
                        error = ErrorNetwork.ERR_WRITE;
                        addErrDescription = ex.getMessage();
                    }
                }
                else error = ErrorNetwork.NO_OPEN;

            }
        }

        return result;
    }

    @Override
    public boolean close() {

        // An open but unconnected socket is left as it is; otherwise closing clears both flags, so
        // open fails with NO_INIT until init runs again.
        if (isOpen) {
            try {
                if (client.isConnected()) {
                    client.close();
                    isOpen = false;
                    isInit = false;
                }
            } catch (IOException ex) {
                // On failure the flags keep their values and only error changes.
                error = ErrorNetwork.ERR_CLOSE;
            }
        }
        else if (isInit) {
            try {
                client.close();
                isOpen = false;
                isInit = false;
            } catch (IOException ex) {
                error = ErrorNetwork.ERR_CLOSE;
            }
        }

        return !isOpen;
    }

    @Override
    public ErrorNetwork getError(){
        return  error;
    }

    @Override
    public String getName() {
        // Empty until init has set an address.
        return (termAddr == null ? "" : termAddr.toString());
    }

    @Override
    public String getErrorDescription() {
        // Unlike Serial, the detail is not cleared here; it stays until a later failure replaces
        // it.
        return addErrDescription;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

}
