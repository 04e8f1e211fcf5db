/*
 * Contract through which the HTTP layer drives a handler: the layer passes in the parsed header,
 * the TLS flag and the root directory, then process reads the request and writes the reply.
 */
package com.privitra.http.handler;

import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolHandlerInterface;
import com.privitra.protocol.Timeoutable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public interface  HttpHandlerInterface extends ProtocolHandlerInterface {
	public boolean process(InputStream in, OutputStream out) throws IOException;
	
	public void setHeader(HttpHeader header);
	
	public void setSSL(boolean ssl);
	
	default void setSource(Timeoutable source) {
	}
	
	public void setRootDir(Path rootDir);
}
