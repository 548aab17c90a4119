/*
 * Stand-in for com.pax.gl.commhelper.IComm (a terminal maker's device SDK, not served by the
 * registries); only what communication.android.USBPax calls.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    /**
     * @param timeout milliseconds one recv waits for data
     */
    void setRecvTimeout(int timeout);

    /**
     * @param timeout milliseconds one send waits for each transfer
     */
    void setSendTimeout(int timeout);

    void connect() throws CommException;

    void disconnect() throws CommException;

    /**
     * Sends all of data or throws.
     */
    void send(byte[] data) throws CommException;

    /**
     * @return at most expLen received bytes, empty when nothing came within the receive timeout
     */
    byte[] recv(int expLen) throws CommException;
}
