package com.privitra.tools;

/**
 * Base64 encoding (standard alphabet, padded) and a lenient decoding that also takes the URL-safe
 * alphabet, missing padding and line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String encode(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return encode(part);
	}

	/** @throws IllegalArgumentException when the text is no Base64 */
	public static byte[] decode(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 3);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '-') {
				c = '+';
			} else if (c == '_') {
				c = '/';
			} else if (Character.isWhitespace(c)) {
				continue;
			}
			sb.append(c);
		}
		while (sb.length() % 4 != 0) {
			sb.append('=');
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}
}
