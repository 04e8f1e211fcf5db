package com.privitra.tools;

/**
 * Reads and writes integers of 16, 32 and 64 bits in a byte array, in little or big endian order.
 * 32-bit values are read unsigned (as long).
 */
public final class DataUtil {

	private DataUtil() {
	}

	public static int getLittleEndian16(byte[] buf, int pos) {
		return (buf[pos] & 0xff) | ((buf[pos + 1] & 0xff) << 8);
	}

	public static int getBigEndian16(byte[] buf, int pos) {
		return ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
	}

	public static long getLittleEndian32(byte[] buf, int pos) {
		return (getLittleEndian16(buf, pos) | ((long) getLittleEndian16(buf, pos + 2) << 16));
	}

	public static long getBigEndian32(byte[] buf, int pos) {
		return (((long) getBigEndian16(buf, pos) << 16) | getBigEndian16(buf, pos + 2));
	}

	public static long getLittleEndian64(byte[] buf, int pos) {
		return getLittleEndian32(buf, pos) | (getLittleEndian32(buf, pos + 4) << 32);
	}

	public static long getBigEndian64(byte[] buf, int pos) {
		return (getBigEndian32(buf, pos) << 32) | getBigEndian32(buf, pos + 4);
	}

	public static void setLittleEndian16(byte[] buf, int pos, int value) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
	}

	public static void setBigEndian16(byte[] buf, int pos, int value) {
		buf[pos] = (byte) (value >> 8);
		buf[pos + 1] = (byte) value;
	}

	public static void setLittleEndian32(byte[] buf, int pos, long value) {
		setLittleEndian16(buf, pos, (int) value);
		setLittleEndian16(buf, pos + 2, (int) (value >> 16));
	}

	public static void setBigEndian32(byte[] buf, int pos, long value) {
		setBigEndian16(buf, pos, (int) (value >> 16));
		setBigEndian16(buf, pos + 2, (int) value);
	}

	public static void setLittleEndian64(byte[] buf, int pos, long value) {
		setLittleEndian32(buf, pos, value);
		setLittleEndian32(buf, pos + 4, value >> 32);
	}

	public static void setBigEndian64(byte[] buf, int pos, long value) {
		setBigEndian32(buf, pos, value >> 32);
		setBigEndian32(buf, pos + 4, value);
	}

	/**
	 * Compares two byte arrays as unsigned numbers of the same length (e.g. IP addresses); a shorter
	 * array is the smaller one. Returns a negative number, zero or a positive number.
	 */
	public static int compare(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return a.length - b.length;
		}
		for (int i = 0; i < a.length; i++) {
			int d = (a[i] & 0xff) - (b[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
