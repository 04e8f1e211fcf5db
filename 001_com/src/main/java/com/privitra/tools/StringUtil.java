package com.privitra.tools;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for protocol text: ASCII (ISO-8859-1, one byte a char) conversions and a null-safe
 * compare.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static byte[] toAsciiBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The chars of buf from start (inclusive) to end (exclusive). */
	public static String fromAsciiBytes(byte[] buf, int start, int end) {
		return new String(buf, start, end - start, StandardCharsets.ISO_8859_1);
	}

	/** Appends the chars of buf from start (inclusive) to end (exclusive) to sb. */
	public static void fromAsciiBytes(byte[] buf, int start, int end, StringBuilder sb) {
		for (int i = start; i < end; i++) {
			sb.append((char) (buf[i] & 0xff));
		}
	}

	/** True when both are null or both are equal strings (ignoring case if ignoreCase). */
	public static boolean equals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
