package com.privitra;

/**
 * SHA-1 digest provider: 20-byte output under the algorithm name "SHA1".
 */
public final class Sha1Digest extends DigestProvider {
	public Sha1Digest() {
		super(20, "SHA1");
	}
}
