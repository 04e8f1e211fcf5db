/*
 * Frames each write as an HTTP chunk (hex length line, data, CRLF), and on close writes the
 * zero-length final chunk before closing the wrapped stream.
 */
package com.privitra.http.handler;

import com.privitra.tools.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpChunkedStream extends FilterOutputStream {

	private static final byte[] CRLF = StringUtil.toAsciiBytes("\r\n");

	public HttpChunkedStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		byte[] tmp = new byte[1];
		tmp[0] = (byte) b;
		// Each single byte becomes its own one-byte chunk.
		write(tmp, 0, 1);
	}

	private void writeChunkHeader(int len) throws IOException {

		// A length of 26 gives the header "1a\r\n".
		byte[] bytes = StringUtil.toAsciiBytes(Integer.toHexString(len) + "\r\n");
		out.write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeChunkHeader(len);
		out.write(b, off, len);
		out.write(CRLF);
	}

	@Override
	public void close() throws IOException {
		writeChunkHeader(0);
		// This CRLF ends the empty trailer after the "0" chunk.
		out.write(CRLF);
		super.close();
	}

}
