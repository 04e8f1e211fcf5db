package com.privitra;

/**
 * @brief The exception for all NTLM errors.
 */
public final class NtlmException extends Exception {

	/**
	 * @brief  Source of the error.
	 */
	public String source;

	/**
	 * @brief Holds messages to describe the error for log/debugging.
	 */
	public String reason;

	/**
	 * @brief Holds the error details.
	 */
	public String detail;


	/**
	 * Wraps another failure as its cause.
	 */
	public NtlmException(Throwable cause) {
		super(cause);
	}

}
