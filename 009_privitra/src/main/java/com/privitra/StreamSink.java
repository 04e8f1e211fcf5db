/*
 * Byte output target: write takes a buffer with a length, while flush declares no IOException.
 */
package com.privitra;

import java.io.IOException;

public interface StreamSink
{
	void write(byte[] buffer, int length) throws IOException;

	void flush();
}
