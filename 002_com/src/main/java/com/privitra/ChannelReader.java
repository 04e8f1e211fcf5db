package com.privitra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian fields of the reverse connection's control channel. Data frames are read
 * straight from in.
 */
public class ChannelReader {

	public final InputStream in;
	private final DataInputStream data;

	public ChannelReader(InputStream in) {
		this.in = in;
		this.data = new DataInputStream(in);
	}

	public int readByte() throws IOException {
		return data.readUnsignedByte();
	}

	public int readShort() throws IOException {
		return data.readShort();
	}

	public long readUInt() throws IOException {
		return data.readInt() & 0xFFFFFFFFL;
	}

	public void readFully(byte[] buffer, int offset, int length) throws IOException {
		data.readFully(buffer, offset, length);
	}

	/**
	 * Reads length bytes, one character each.
	 */
	public String readString(int length) throws IOException {
		byte[] bytes = new byte[length];
		data.readFully(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
