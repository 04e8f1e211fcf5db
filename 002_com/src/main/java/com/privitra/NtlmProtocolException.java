package com.privitra;

/**
 * Specialized NTLM exception class.
 */
public class NtlmProtocolException extends Exception {

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance
	 */
	public NtlmProtocolException() {
		// Base class of NtlmStateException, so a handler for this type also receives state errors.
		super();
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance
	 * @param message 
	 */
	public NtlmProtocolException(String message) {
		super(message);
	}

	// ------------------------------------------------------------------------------------------------

}
