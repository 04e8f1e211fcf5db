/*
 * Checked exception built from either a message or a cause. It also carries three public string
 * fields for an error code, source and detail; neither constructor sets them, so they stay null
 * until a caller assigns them.
 */
package com.privitra;

/**
 * NTLM authentication exception.
 */
public final class NtlmAuthenticationException extends Exception {

	// ------------------------------------------------------------------------------------------------

	public String errorCode;
	public String errorSource;
	public String errorDetail;

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new exception
	 * 
	 * @param message
	 */
	public NtlmAuthenticationException(String message) {
		super(message);
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new exception
	 * 
	 * @param t
	 */
	public NtlmAuthenticationException(Throwable t) {
		super(t);
	}

	// ------------------------------------------------------------------------------------------------

}
