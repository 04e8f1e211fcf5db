package com.privitra;

/**
 * A data store could not be read or written.
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
