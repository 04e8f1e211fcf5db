/*
 * Checked exception that handlers throw when a request fails, optionally with a message.
 */
package com.privitra;

public final class HttpHandlerException extends Exception {

	public HttpHandlerException() {
	}

	public HttpHandlerException(String msg) {
		super(msg);
	}
}
