package com.privitra;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes as lowercase hex digits, two per byte.
 */
final class HexEncodingEngine
{
	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	int encode(byte[] data, int length, OutputStream out) throws IOException
	{
		for (int i = 0; i < length; i++)
		{
			int v = data[i] & 0xff;
			out.write(DIGITS[v >>> 4]);
			out.write(DIGITS[v & 0xf]);
		}
		return length * 2;
	}
}
