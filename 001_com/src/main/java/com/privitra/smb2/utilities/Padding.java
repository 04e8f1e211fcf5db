package com.privitra.smb2.utilities;

public final class Padding {

	private Padding() {
	}

	/** Bytes needed after {@code length} bytes to reach the next multiple of {@code alignment}. */
	public static int calculatePadding(int length, int alignment) {
		int rest = length % alignment;
		return rest == 0 ? 0 : alignment - rest;
	}
}
