package com.privitra.gateway.client;

/**
 * An error of a client session that is reported to the client (with an error code when it has
 * one, else -1).
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ClientException(String message) {
		this(message, -1);
	}

	public ClientException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public ClientException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.errorCode = -1;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
