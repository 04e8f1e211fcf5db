/*
 * Runs one HTTP request on a connection. The caller sets the request header through setArgs, and
 * the SSL flag and source as needed, before calling run. run looks up a handler by the header's
 * path, passes it the header, source and SSL flag, and lets it process the buffered streams.
 * closeAfter reports the handler's result, and stop drops the current handler if it implements
 * Dropable.
 */
package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.protocol.Dropable;
import com.privitra.protocol.GetValue;
import com.privitra.protocol.Protocol;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpProtocol implements Protocol{
	private static Logger logger= Logger.getLogger(HttpProtocol.class.getName());
	private RequestHeader header;
	private boolean ssl;
	private SocketSource source;
	private HttpHandlerInterface handler;
	private BufferedInputStream inputStream;
	private BufferedOutputStream outputStream;
	private boolean closeFlag=false;
	
	public HttpProtocol(BufferedInputStream input, BufferedOutputStream out){
		this.inputStream=input;
		this.outputStream=out;
		
	}

	@Override
	public void run() {
		HttpHandlerInterface hhi=null;
		try {
			// An instantiation failure is logged and leaves hhi null, so nothing is written to the
			// stream.
			hhi = HttpHandlerManager.getHandler(header.getPath());
		} catch (InstantiationException | IllegalAccessException e) {
			logger.log(Level.SEVERE, "load handler", e);
		}

		if(hhi!=null){
			hhi.setHeader(header);
			hhi.setSource(this.getSource());
			hhi.setSSL(ssl);
			// Kept so that stop can reach the running handler.
			handler = hhi;
			try {
				// An IOException is logged and leaves closeFlag unchanged.
				closeFlag= hhi.process(inputStream, outputStream);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Handler Pricess", e);
			}
		}
		
	}

	@Override
	public void setListener(ProtocolListener rtc) {
		
	}

	@Override
	public void setArgs(GetValue header) {
		// The cast needs a RequestHeader; any other GetValue throws ClassCastException.
		this.header=(RequestHeader)header;
		
	}

	@Override
	public GetValue getArgs() {
		return header;
	}

	@Override
	public void setBasicAuth(boolean basicAuth) {
	}

	@Override
	public void stop() {
		if(handler!=null){
			if(handler instanceof Dropable){
				((Dropable)handler).drop();
			}
			handler=null;
		}
	}

	@Override
	public void setSSL(boolean ssl) {
		this.ssl=ssl;
	}

	@Override
	public void setClientIp(String clientIp) {}

	public void setSource(SocketSource sourceAddress) {
		this.source=sourceAddress;
		
	}

	public SocketSource getSource() {
		return source;
	}

	/**
	 * Returns what the handler's process returned, or false before run or when no handler ran.
	 */
	public boolean closeAfter() {
		return closeFlag;
	}

}
