package com.privitra.protocol.smb2;

/**
 * An SMB2 exchange that failed: an error status from the server or a reply that can't be used.
 */
public class SMBException extends Exception {

	private static final long serialVersionUID = 1L;

	public SMBException(String message) {
		super(message);
	}

	public SMBException(String message, Throwable cause) {
		super(message, cause);
	}
}
