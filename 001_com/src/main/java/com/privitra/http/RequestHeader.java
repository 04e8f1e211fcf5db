package com.privitra.http;

import com.privitra.ProtocolException;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RequestHeader extends HttpHeader
{
	
	public RequestHeader(BufferedInputStream is, boolean inheader) throws IOException, ProtocolException
	{
		// Parsing happens entirely in the superclass constructor.
		super(is, inheader);
	}
	
	public static RequestHeader readFromString(String httpRequest) throws IOException, ProtocolException
	{
		// The request text is turned to ASCII bytes and parsed as if it came from a socket.
		BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(StringUtil.toAsciiBytes(httpRequest)));
		return new RequestHeader(buffered, true);
	}
	
}
