package com.privitra;

/**
 * CredSSP (network level) authentication failed; user, domain and reason say for whom and why.
 */
@SuppressWarnings("serial")
public class CredSspException extends Exception {
	public String user;
	public String domain;
	public String reason;

	public CredSspException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
