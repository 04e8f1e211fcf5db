package com.privitra.smb2.utilities;

import java.nio.charset.Charset;

public final class Strings {

	private Strings() {
	}

	public static byte[] toByteArray(String s, Charset charset) {
		return s == null ? new byte[0] : s.getBytes(charset);
	}

	/** The encoded string followed by a zero character of the charset. */
	public static byte[] toNullTerminatedByteArray(String s, Charset charset) {
		return toByteArray((s == null ? "" : s) + '\0', charset);
	}
}
