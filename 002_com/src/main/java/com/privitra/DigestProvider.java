package com.privitra;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * A message digest for the Kerberos checksums: its output size and JCA algorithm name.
 */
public abstract class DigestProvider {
	public final int size;
	public final String algorithm;

	protected DigestProvider(int size, String algorithm) {
		this.size = size;
		this.algorithm = algorithm;
	}

	public final byte[] hash(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	/** HMAC (RFC 2104) over this digest. */
	public final byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("Hmac" + algorithm);
		mac.init(new javax.crypto.spec.SecretKeySpec(key, "Hmac" + algorithm));
		return mac.doFinal(data);
	}
}
