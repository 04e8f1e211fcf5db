package com.privitra.smb2.utilities;

public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	public static byte[] concatenateByteArrays(byte[]... arrays) {
		int len = 0;
		for (byte[] a : arrays) {
			len += a.length;
		}
		byte[] ret = new byte[len];
		int pos = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, ret, pos, a.length);
			pos += a.length;
		}
		return ret;
	}
}
