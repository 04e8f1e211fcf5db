/*
 * Reads one line at a time from a stream into a growing buffer, and caps the total bytes read over
 * the object's whole life.
 */
package com.privitra.http;

import com.privitra.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SocketByteBuffer
{
	
	private static final String UTF8 = "UTF-8";
	private byte[] buffer = new byte[200];
	private int bufferLength = 0;
	private int max;
	/**
	 * Counts bytes stored across all readLine calls and is never reset, so max bounds a whole
	 * block of lines.
	 */
	private int counter;
	
	public SocketByteBuffer(int max)
	{
		// One is added so that exactly max bytes are allowed. With 100, the 101st stored byte
		// throws.
		this.max = max + 1;
	}
	
	private void increaseCapacity(int count)
	{
		int blen = buffer.length;
		byte[] tmp = buffer;
		buffer = new byte[blen + count];
		System.arraycopy(tmp, 0, buffer, 0, bufferLength);
	}
	
	/*
	 * this is not very efficient, as to read a line, it might call is.read() many many times
	 */
	
	public int readLine(InputStream is) throws IOException, ProtocolException
	{
		bufferLength = 0;
		while (counter < max)
		{
			int b = is.read();
			if (b == -1)
			{
				// At end of stream the returned length is -1.
				bufferLength = -1;
				break;
			}
			if (b == 10)
			{
				// line is ended with 13 10?
				if (bufferLength > 0 && buffer[bufferLength - 1] == 13)
				{
					if (bufferLength >= buffer.length)
					{
						increaseCapacity(1);
					}
					buffer[bufferLength] = 10;
					bufferLength--;
				}
				break;
			} else
			{
				if (bufferLength >= buffer.length)
				{
					increaseCapacity(100); // increase 100 bytes
				}
				buffer[bufferLength++] = (byte) b;
			}
			counter++;
			
		}
		if (counter >= max)
		{
			throw new ProtocolException("Data is larger than " + (max));
		}
		return bufferLength;
	}
	
	public String getLine() throws UnsupportedEncodingException
	{
		return new String(buffer, 0, bufferLength, UTF8);
	}
	
	public byte[] getLineRawBytes() throws UnsupportedEncodingException
	{
		byte[] ret = new byte[bufferLength + 2];
		System.arraycopy(buffer, 0, ret, 0, ret.length);
		return ret;
	}
	
	public int getSize()
	{
		return counter;
	}
	
}
