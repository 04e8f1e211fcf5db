package com.privitra.protocol.smb2;

/**
 * A reply that can't be decoded, thrown where no checked exception fits.
 */
public class SmbRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SmbRuntimeException(String message) {
		super(message);
	}
}
