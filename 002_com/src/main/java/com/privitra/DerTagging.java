package com.privitra;

/**
 * One DER element (tag and content) and the identifier byte arithmetic of X.690 8.1.2 that the
 * Kerberos encoders use: class bits, the constructed bit and a tag number below 31.
 */
public class DerTagging {
	public final byte tag;
	public final byte[] value;

	public DerTagging(byte tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public static byte of(byte tagClass, boolean constructed, byte number) {
		return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
	}

	public static byte makeTag(byte tagClass, boolean constructed, byte number) {
		return of(tagClass, constructed, number);
	}

	public static byte create(byte tagClass, boolean constructed, byte number) {
		return of(tagClass, constructed, number);
	}

	public static byte buildTag(byte tagClass, boolean constructed, byte number) {
		return of(tagClass, constructed, number);
	}
}
