package com.privitra.http;

import com.privitra.ProtocolException;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Reads the request line and header lines from a client; nothing past the blank line is read, so the
	 * body or WebSocket data stay in the stream.
	 */
	public static RequestHeader readFromStream(InputStream in) throws IOException, ProtocolException
	{
		return new RequestHeader(in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in, 1), true);
	}

	/** The request line, e.g. "GET /index.html HTTP/1.1". */
	public String firstLine()
	{
		return getMethod() + " " + getPath() + " " + getVersion();
	}

	/** The request line and the header lines; empty when the client sent no request line. */
	public List<String> getLines()
	{
		List<String> lines = new ArrayList<>();
		if (getMethod() != null) {
			lines.add(firstLine());
			for (String line : toString().split("\r\n")) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	public boolean containsKey(String key)
	{
		return getBytes(key) != null;
	}
	
}
