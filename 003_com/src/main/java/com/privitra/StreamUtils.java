/*
 * Reads whole streams into memory, or reads until a given buffer is full.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility methods for streams
 */
public final class StreamUtils
{
	private static int BUFFER_SIZE = 512;

	public static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		copy(input, bOut);
		return bOut.toByteArray();
	}

	/**
	 * Reads until buf is full or the stream ends, so the result can be less than buf.length. An
	 * empty buf returns 0 without reading.
	 */
	public static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		final int length = buf.length;
		InputStream stream = in;
		int count;
		while (total < length && (count = stream.read(buf, total, length - total)) >= 0) {
			total += count;
		}
		return total;
	}
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[]  buffer = new byte[BUFFER_SIZE];
		int     len;
		// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1.
		while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
			out.write(buffer, 0, len);
		}
	}
}
