package com.privitra;

/**
 * The server refused the credentials; carries what the client is asked to correct.
 */
@SuppressWarnings("serial")
public class CredentialsRejectedException extends Exception {
	public String username;
	public String domain;
	public String reason;

	public CredentialsRejectedException(String message, String username, String domain, String reason) {
		super(message);
		this.username = username;
		this.domain = domain;
		this.reason = reason;
	}
}
