/*
 * Watches a PosExchange's input stream for loss of the link and calls its notification() when
 * reading fails or the stream ends.
 */
package ru.galtatra.communication.notification;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import ru.galtatra.connector.core.PosExchange;

public class PosExchangeNotification extends BaseNotification {

    private PosExchange object = null;
    private InputStream inputStream;

    @Override
    public boolean condition() {
        return object.getInputStream() != null;
    }

    @Override
    public boolean check() {

        try {
            // Each check blocks in a one-byte read; a read timeout lands in the empty catch and
            // returns true, so the loop simply polls again.
            if (inputStream.read() < 0) {
                throw new IOException("end of stream");
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            // Any other IOException or the end of the stream is taken as a lost link: notify once
            // and end the loop.
            cancel.set(true);
            object.notification();
            return false;
        }

        return true;
    }

    @Override
    public boolean setObject(Object obj) {

        if (obj instanceof PosExchange) {
            object = (PosExchange)obj;
            // The stream is taken once here; condition then requires that the exchange has one.
            inputStream = object.getInputStream();
            return true;
        }

        return false;
    }

}
