package com.privitra;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * The NTLM handshake of one login, done by NtlmClient; a malformed challenge fails the login.
 */
public final class NtlmContext {

	private final NtlmClient client;

	public NtlmContext(String domain, String userName, String password, String workstation) {
		client = new NtlmClient(domain, userName, password, workstation);
	}

	public static byte[] createNegotiateMessage() {
		return NtlmClient.createNegotiateMessage();
	}

	public final byte[] createAuthenticateMessage(byte[] challengeMessage, byte[] negotiateMessage)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, AuthException {
		try {
			return client.createAuthenticateMessage(challengeMessage, negotiateMessage);
		} catch (NtlmProtocolException | ProtocolException2 e) {
			throw new AuthException(e);
		}
	}
}
