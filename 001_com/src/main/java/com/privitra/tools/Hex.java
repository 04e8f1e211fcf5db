package com.privitra.tools;

/**
 * Hexadecimal encoding of bytes (lower case) and its decoding.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	public static char[] encodeHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
			out[2 * i + 1] = DIGITS[data[i] & 0xf];
		}
		return out;
	}

	public static String toHex(byte[] data) {
		return new String(encodeHex(data));
	}

	/** @throws IllegalArgumentException on an odd length or a char that is no hex digit */
	public static byte[] decodeHex(char[] data) {
		if ((data.length & 1) != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] out = new byte[data.length / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) ((digit(data[2 * i]) << 4) | digit(data[2 * i + 1]));
		}
		return out;
	}

	private static int digit(char c) {
		int d = Character.digit(c, 16);
		if (d < 0) {
			throw new IllegalArgumentException("Illegal hex digit " + c);
		}
		return d;
	}
}
