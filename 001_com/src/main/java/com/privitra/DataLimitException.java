package com.privitra;

/**
 * Data read from a peer broke a limit or rule of its format. The protocol readers throw it as
 * ProtocolException, HttpHeader for instance when a header is larger than MAX_SIZE_HEADER.
 */
@SuppressWarnings("serial")
public class DataLimitException extends Exception {

	public DataLimitException() {
		super();
	}

	public DataLimitException(String message) {
		super(message);
	}
}
