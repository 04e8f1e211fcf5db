package com.privitra;

/**
 * Tag byte maker under the name that the request body encoders use; see DerTagging.
 */
public final class Asn1Tags {
	private Asn1Tags() {
	}

	public static byte makeTag(byte tagClass, boolean constructed, byte number) {
		return DerTagging.of(tagClass, constructed, number);
	}

	public static byte contextTag(byte tagClass, boolean constructed, byte number) {
		return DerTagging.of(tagClass, constructed, number);
	}
}
