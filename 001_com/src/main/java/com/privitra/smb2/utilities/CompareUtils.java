package com.privitra.smb2.utilities;

public final class CompareUtils {

	private CompareUtils() {
	}

	public static void checkIntEquals(int actual, int expected, String message) {
		if (actual != expected) {
			throw new IllegalArgumentException(message + ": " + actual + ", expected " + expected);
		}
	}

	public static void checkLongEquals(long actual, long expected, String message) {
		if (actual != expected) {
			throw new IllegalArgumentException(message + ": " + actual + ", expected " + expected);
		}
	}
}
