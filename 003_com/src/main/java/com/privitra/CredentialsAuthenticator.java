/*
 * Supplies a fixed username and password to JavaMail whenever a mail session asks for
 * authentication, building a new PasswordAuthentication from the two stored values on each
 * request.
 */
package com.privitra;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class CredentialsAuthenticator extends Authenticator {
	private final String username;
	private final String password;

	public CredentialsAuthenticator(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
