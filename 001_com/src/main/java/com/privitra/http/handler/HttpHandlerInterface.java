package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolHandlerInterface;
import com.privitra.protocol.SocketSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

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

	/**
	 * Whether the client connection is secure; for handlers that build URLs back to the gateway.
	 */
	default void setSSL(boolean ssl) {
	}

	/**
	 * The web root directory; for handlers that serve files.
	 */
	default void setRootDir(Path rootDir) {
	}

	/**
	 * The client connection; for handlers that work on the socket itself.
	 */
	default void setSource(SocketSource source) {
	}

	/**
	 * The client's address, for handlers that check it; set before the request header.
	 */
	default void setClientIP(String ip) {
	}

	default void setRequestHeader(RequestHeader header) {
		setHeader(header);
	}

	/**
	 * Answers a GET request whose header was set before; uri is its path with the query.
	 */
	default void process(String uri, HttpOutStream out) throws IOException {
		process(InputStream.nullInputStream(), out.getOutput());
	}
}
