package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the big-endian fields of the reverse connection's control channel; callers flush out.
 */
public class ChannelWriter {

	public final OutputStream out;

	public ChannelWriter(OutputStream out) {
		this.out = out;
	}

	public void writeByte(int value) throws IOException {
		out.write(value);
	}

	public void writeShort(int value) throws IOException {
		out.write(value >>> 8);
		out.write(value);
	}

	public void writeInt(int value) throws IOException {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	/**
	 * Writes one byte a character; the length goes before it, written by the caller.
	 */
	public void writeString(String value) throws IOException {
		out.write(value.getBytes(StandardCharsets.ISO_8859_1));
	}
}
