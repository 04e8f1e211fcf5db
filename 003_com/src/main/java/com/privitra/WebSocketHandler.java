/*
 * Chooses the WebSocket implementation from the handshake: without a Sec-WebSocket-Version header
 * it uses Draft76Handler, otherwise WebSocketConnection. The chosen delegate gets this object's
 * listener, request header, running flag and client address before its process runs. release
 * forwards to the delegate and does nothing until process has created one.
 */
package com.privitra;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class WebSocketHandler extends ConnectionHandler{
	private static final Logger logger = Logger.getLogger(WebSocketHandler.class.getName());
	
	private ConnectionHandler delegate;
	
	public WebSocketHandler(InputStream in,OutputStream out){
		super(in,out);
	}
		
	public final void process() {
		String version = this.requestHeader.getHeader("Sec-WebSocket-Version");
		if(version==null || version.length() == 0){
			logger.info("WebSocket connected from " + clientAddress + " using Draft 76.");
			delegate = new Draft76Handler(input,output);			
		}else{			
			logger.info("WebSocket connected from " + clientAddress + " using version " + version);
			delegate = new WebSocketConnection(input,output);			
		}
		
		// The delegate is built from the streams alone, so these fields must be copied before
		// process, which reads them.
		delegate.listener = this.listener;
		delegate.requestHeader = this.requestHeader;
		delegate.running = this.running;
		delegate.clientAddress = this.clientAddress;
		delegate.process();
	}
		
	public final void release(){
		if(delegate==null)
			return;
		delegate.release();
	}

}
