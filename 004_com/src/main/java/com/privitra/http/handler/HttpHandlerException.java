/*
 * Checked exception for handler errors, built with no detail, with a message, or with a
 * NumberFormatException as its cause.
 */
package com.privitra.http.handler;

/**
 * Exception class of Http Handler
 * 
 * 
 */
public class HttpHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpHandlerException() {

	}

	public HttpHandlerException(String message) {
		super(message);
	}

	public HttpHandlerException(NumberFormatException e) {
		super(e);
	}

}
