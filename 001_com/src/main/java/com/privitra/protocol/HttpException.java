package com.privitra.protocol;

/**
 * Refuses an HTTP request with the given status and message.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public HttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
