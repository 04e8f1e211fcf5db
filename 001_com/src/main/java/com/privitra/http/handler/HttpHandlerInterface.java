package com.privitra.http.handler;

import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolHandlerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handlers get the request header through setHeader, which must be called before process.
 */
public interface HttpHandlerInterface extends ProtocolHandlerInterface {
	/**
	 * 
	 * @param in
	 * @param out
	 * @return true if continue for next request
	 * @throws IOException
	 */
	public boolean process(InputStream in, OutputStream out)
	    throws IOException;

	public void setHeader(HttpHeader header);
}
