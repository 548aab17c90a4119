/*
 * Stand-in for com.pax.gl.commhelper.exception.CommException (a terminal maker's device SDK, not
 * served by the registries); only what communication.android.USBPax catches.
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
