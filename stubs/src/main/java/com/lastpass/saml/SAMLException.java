// Stand-in for com.lastpass.saml.SAMLException of the SAML toolkit the gateway was built with
// (not served by any registry).
package com.lastpass.saml;

public class SAMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMLException(String message) {
		super(message);
	}

	public SAMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
