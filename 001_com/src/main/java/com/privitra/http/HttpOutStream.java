/*
 * Wraps an output stream with helpers for writing text and CR LF line endings. Byte writes, flush
 * and close pass straight through to the wrapped stream.
 */
package com.privitra.http;

import java.io.IOException;
import java.io.OutputStream;

public class HttpOutStream
{
	/**
	 * These bytes are CR then LF. CRLF names the same array.
	 */
	public static final byte[] EOL =
	{ 13, 10 };

	public static final byte[] CRLF = EOL;
	
	private OutputStream bos;
	
	public HttpOutStream(OutputStream outStream)
	{
		bos = outStream;
	}
	
	public void write(String s) throws IOException
	{
		bos.write(s.getBytes("UTF-8"));
	}
	
	public void writeln(String s) throws IOException
	{
		// Unlike write(String), this encodes with the platform default charset, then ends the line
		// with CR LF.
		bos.write(s.getBytes());
		bos.write(EOL);
	}
	
	public void writeln() throws IOException
	{
		bos.write(EOL);
	}
	
	public void writeLine(String s) throws IOException
	{
		writeln(s);
	}
	
	public void writeText(String s) throws IOException
	{
		write(s);
	}
	
	public void write(byte[] b) throws IOException
	{
		bos.write(b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
		bos.write(b, off, len);
	}
	
	public OutputStream getOutput()
	{
		return bos;
	}
	
	public void flush() throws IOException
	{
		bos.flush();
	}
	
	public void close() throws IOException
	{
		bos.close();
	}
	
}
