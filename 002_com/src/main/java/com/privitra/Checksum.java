package com.privitra;

/**
 * Checksum of RFC 4120 5.2.9: the checksum type number and the checksum bytes.
 */
public final class Checksum {
	public final int type;
	public final byte[] value;

	public Checksum(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}
}
