package com.privitra;

/**
 * Tag byte maker under the name that the pre-authentication encoders use; see DerTagging.
 */
public final class DerValue {
	private DerValue() {
	}

	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		return DerTagging.of(tagClass, constructed, number);
	}
}
