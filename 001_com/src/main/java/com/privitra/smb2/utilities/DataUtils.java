package com.privitra.smb2.utilities;

public final class DataUtils {

	private DataUtils() {
	}

	public static void setLittleEndian32(byte[] b, int offset, long value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) (value >> 16);
		b[offset + 3] = (byte) (value >> 24);
	}

	public static int getLittleEndian32(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
				| (b[offset + 3] & 0xFF) << 24;
	}
}
