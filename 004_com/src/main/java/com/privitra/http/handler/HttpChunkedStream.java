package com.privitra.http.handler;

import com.privitra.tools.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every write is prefixed with its length in hex plus CRLF, and close writes a header of 0. For
 * example, a 26-byte write gets "1a\r\n".
 */
public class HttpChunkedStream extends OutputStream {

	@Override
	public void write(int b) throws IOException {
		// A single byte goes through the array path, so it gets its own chunk header.
		byte[] tmp = new byte[1];
		tmp[0] = (byte) b;
		write(tmp, 0, 1);
	}

	private void writeChunkHeader(int len) throws IOException {

		byte[] bytes = StringUtil.toAsciiBytes(Integer.toHexString(len) + "\r\n");
		super.write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeChunkHeader(len);
		super.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		writeChunkHeader(0);
		super.close();
	}

}
