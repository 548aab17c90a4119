/*
 * Carries a checked exception built from a message alone, and maps a device error with its text to
 * a decode state, testing the port-busy text before the timeout code.
 */
package ru.galtatra.communication;

import jssc.SerialPortException;

import ru.galtatra.protocol.sa.SADecoder.DecodeStates;

public class CommunicationException extends Exception {
    private static final long serialVersionUID = 4185623097315448201L;

    public CommunicationException(String message) {
        super(message);
    }

    /**
     * DEVICE_BUSY when another program holds the port, TIMEOUT when the device timed out,
     * DEVICE_ERROR otherwise.
     */
    public static DecodeStates getTypeError(IDevice.ErrorNetwork error, String description) {
        // The busy test comes first, so a busy-port description wins even when the error is
        // TIMEOUT; a null description skips it.
        if (description != null && description.contains(SerialPortException.TYPE_PORT_BUSY)) {
            return DecodeStates.DEVICE_BUSY;
        }
        if (error == IDevice.ErrorNetwork.TIMEOUT) {
            return DecodeStates.TIMEOUT;
        }
        return DecodeStates.DEVICE_ERROR;
    }
}
