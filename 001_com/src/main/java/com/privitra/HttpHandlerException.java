/*
 * Checked exception that the HTTP handlers throw, with or without a message.
 */
package com.privitra;

public final class HttpHandlerException extends Exception {

	
	public HttpHandlerException() {
		super();
	}
	
	public HttpHandlerException(String msg) {
		super(msg);
	}	
}
