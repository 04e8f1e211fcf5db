package com.privitra;

import java.io.IOException;

public interface ByteWriter
{
	public void write(byte[] buf, byte len) throws IOException;
	
}
