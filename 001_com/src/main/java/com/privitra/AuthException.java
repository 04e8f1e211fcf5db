package com.privitra;

/**
 * Authentication (NTLM or CredSSP) against a server failed.
 */
@SuppressWarnings("serial")
public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}

	public AuthException(Throwable cause) {
		super(cause);
	}
}
