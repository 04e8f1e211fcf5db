package com.privitra;

/**
 * The server refused a remote application request; the runner shows the message and keeps the
 * session.
 */
@SuppressWarnings("serial")
public class RailException extends RuntimeException {
	public RailException(String message) {
		super(message);
	}
}
