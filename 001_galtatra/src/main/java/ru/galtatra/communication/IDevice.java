package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

/**
 * A link to the terminal. init() takes the settings, open() connects, read() and write() move
 * bytes; every call keeps its outcome, which getError() gives.
 */
public interface IDevice {

    enum ErrorNetwork {
        OK,
        TIMEOUT,
        NO_INIT,
        ERR_INIT_PARAMS,
        NO_OPEN,
        ERR_OPEN,
        ERR_READ,
        ERR_WRITE,
        ERR_CLOSE
    }

    boolean init(IParameters param);

    boolean open();

    /**
     * Returns the count of bytes read into readed, or -1.
     */
    int read(byte[] readed);

    /**
     * Returns the count of bytes written, or -1.
     */
    int write(byte[] writen);

    boolean close();

    ErrorNetwork getError();

    String getName();

    String getErrorDescription();

    boolean isOpen();

    boolean isInit();
}
