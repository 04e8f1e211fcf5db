/*
 * Frames each chunk in HTTP chunked encoding: the length in hex, a line end, the data, then
 * another line end.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.tools.StringUtil;

import java.io.IOException;

public final class ChunkedOutputWriter extends QueuedWriter {
	
	@Override
	public final void writeChunk(byte[] data) throws IOException {
		int i = data.length;
		// Empty arrays write nothing; a 26-byte chunk gets the length line "1a".
		if (i > 0) {
			out.write(StringUtil.toAsciiBytes(Integer.toHexString(i)));
			out.write(HttpOutStream.EOL);
			this.out.write(data);
			out.write(HttpOutStream.EOL);
		}
	}
}
