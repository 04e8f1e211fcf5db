package com.privitra;

/**
 * Keyed type over Sha1Digest; both sizes are 20, the SHA-1 output length.
 */
public final class HmacSha1Checksum extends KeyedTypeBase {
	public HmacSha1Checksum() {
		super(new Sha1Digest(), 20, 20);
	}
}
