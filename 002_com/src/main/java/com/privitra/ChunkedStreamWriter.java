/*
 * Writes one chunk in HTTP chunked transfer coding to the output: the byte count in hex, a line
 * end, the data, then another line end.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.tools.StringUtil;

import java.io.IOException;

public final class ChunkedStreamWriter extends QueuedWriter {

	@Override
	public final void writeChunk(byte[] data) throws IOException {
		int len = data.length;
		// Empty data writes nothing, because a zero-size chunk would end the chunked body.
		if (len > 0) {
			// The size is lowercase hex, so 26 bytes are announced as 1a.
			byte[] strLen = StringUtil.toAsciiBytes(Integer.toHexString(len));
			out.write(strLen);
			out.write(HttpOutStream.EOL);
			out.write(data);
			out.write(HttpOutStream.EOL);
		}
	}
}
