package com.privitra.tools;

import java.io.IOException;

/**
 * A byte buffer filled from a stream (see SimpleBuffer).
 */
public interface BufferInterface {

	byte[] getData();

	int getByte(int i);

	int getLength();

	int getPosition();

	/** Reads exactly extralen more bytes; initialReadNotLenzero first empties the buffer. */
	void read(int extralen, boolean initialReadNotLenzero) throws IOException;

	/** One read of what the stream has, from the start of the buffer. */
	void read() throws IOException;

	void close();

	void reset();
}
