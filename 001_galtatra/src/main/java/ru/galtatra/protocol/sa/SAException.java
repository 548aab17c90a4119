/*
 * Exception that carries an SA decode status, so callers can read through getError which
 * DecodeStates value ended an exchange.
 */
package ru.galtatra.protocol.sa;

public class SAException extends Exception {
	private static final long serialVersionUID = 1614452328453984118L;
	SADecoder.DecodeStates value = SADecoder.DecodeStates.OK;

	public SAException() {
		super();
	}

	public SAException(SADecoder.DecodeStates error) {
		super();
		value = error;
	}

	public SAException(Exception e) {
		super(e);
	}

	public SAException(String message) {
		super(message);
	}

	public SAException(Throwable cause) {
		super(cause);
	}

	public SAException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns OK unless the DecodeStates constructor was used, because the message and cause
	 * constructors leave the default value.
	 */
	public SADecoder.DecodeStates getError() {
		return value;
	}
}
