package com.privitra;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * stream that knows about the underlying structure
 * BER encoding.  If the structure embedded in the stream is indefinite length
 * encoded as well then the stream will manage to return -1 at the correct point
 * using lookahead, otherwise the extra bytes pushed into the lookahead buffer
 * are transfered "as-is" to whatever is reading the stream.
 */
final class IndefiniteLengthStream
extends LimitedInputStream
{
	private boolean reachedEnd = false;
	private boolean indefinite = true;
	private int lookahead1, lookahead2;
	IndefiniteLengthStream(InputStream in, int limit)
	throws IOException {
		super(in, limit);
		// Two bytes are held in lookahead so that an end-of-contents marker (two zero bytes) is
		// seen before either byte is handed out. A stream shorter than two bytes fails here.
		lookahead1 = in.read();
		lookahead2 = in.read();
		if (lookahead2 < 0)
			throw new EOFException();
		checkEnd();
	}

	final void setIndefinite(boolean b) {
		indefinite = b;
		checkEnd();
	}

	private boolean checkEnd() {
		if (!reachedEnd) {
			// The zero pair only counts as the end in indefinite mode. Once reachedEnd is set,
			// later calls never clear it.
			if (indefinite && lookahead1 == 0 && lookahead2 == 0) {
				reachedEnd = true;
				propagateIndefinite(); // to outermost
			}
		}
		return reachedEnd;
	}

	public final int read(byte[] b, int off, int len)
	throws IOException {
		/*
		 * bulk reads only when not watching for the 00 end marker,
		 * otherwise read 1 char at a time
		 */
		if (indefinite || len < 3)
			return super.read(b, off, len);
		if (reachedEnd)
			return -1;
		int n;
		// Data goes after the two slots taken by the held bytes, then lookahead is refilled. End
		// of stream here raises EOFException rather than returning -1.
		if ((n = stream.read(b, off + 2, len - 2)) < 0)
			throw new EOFException();
		b[off] = (byte)lookahead1;
		b[off + 1] = (byte)lookahead2;
		lookahead1 = stream.read();
		lookahead2 = stream.read();
		if (lookahead2 < 0)
			throw new EOFException();
		return n + 2;
	}

	public final int read()
	throws IOException
	{
		if (checkEnd())
			return -1;
		int b;
		if ((b = stream.read()) < 0)
			throw new EOFException();
		// Hands out the oldest held byte and shifts the new one in, so the stream always stays two
		// bytes ahead of the caller.
		int c = lookahead1;
		lookahead1 = lookahead2;
		lookahead2 = b;
		return c;
	}
}
