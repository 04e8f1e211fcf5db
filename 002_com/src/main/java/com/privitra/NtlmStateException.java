package com.privitra;

/**
 * Specialized NTLM state exception.
 */
public final class NtlmStateException extends com.privitra.NtlmProtocolException {

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance
	 * @param message 
	 */
	public NtlmStateException(String message) {
		// Subtype of NtlmProtocolException; catch it before its parent to tell the two apart.
		super(message);
	}

	// ------------------------------------------------------------------------------------------------

}
