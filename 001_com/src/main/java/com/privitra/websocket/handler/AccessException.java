package com.privitra.websocket.handler;

/**
 * Thrown when a session action (joining, shadowing, join modes) is not allowed.
 */
public class AccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
