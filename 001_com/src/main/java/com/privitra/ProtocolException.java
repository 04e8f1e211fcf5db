package com.privitra;

/**
 * Generic checked exception.
 */
@SuppressWarnings("serial")
final public class ProtocolException extends Exception {

	public ProtocolException() {
		super();
	}

	public ProtocolException(String message) {
		super(message);
	}

}
