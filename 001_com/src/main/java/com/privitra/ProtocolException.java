/*
 * Protocol error type built on DataLimitException, with or without a message.
 */
package com.privitra;

/**
 * Generic checked exception.
 */
@SuppressWarnings("serial")
final public class ProtocolException extends DataLimitException {

	public ProtocolException() {
		super();
	}

	public ProtocolException(String message) {
		super(message);
	}

}
