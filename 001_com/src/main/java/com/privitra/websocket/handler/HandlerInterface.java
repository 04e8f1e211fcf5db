/*
 * Declares what a websocket handler must provide: an output sink, a handshake call given the raw
 * header, client IP and host name, callbacks for text and binary messages, disconnect and exit
 * notices, ways to show messages to the client, and a JSON description of itself.
 */
package com.privitra.websocket.handler;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.ProtocolHandlerInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

public interface HandlerInterface extends ProtocolHandlerInterface {
	public static final String ARG_CLIENT_IP = "__ip";
	public static final String ARG_SOURCE_IP = "__src_ip";
	public static final String ARG_HOST = "__host";
	public static final String ARG_CLIENT_PROPERTIES = "__clientProperties";
	public static final String ARG_HTTP_HEADER = "__httpHeader";
	
	public void setOutput(OutputInterface out);
	
	/**
	 * The header arrives here as a raw string, while setHeader takes an already parsed
	 * RequestHeader.
	 */
	public void onHandShake(String header, String clientIp, String hostname) throws Exception;
	
	public void onTextReceived(String message) throws Exception;
	
	public void exit();
	
	public void onBinaryReceived(byte[] message) throws Exception;
	
	public void setSessionId(String id);
	
	public String toJson();
	
	public void onClientDisconnected();
	
	public void showMessage(Message msg) throws IOException;
	
	public void showMessage(String msg) throws IOException;

	void setHeader(RequestHeader header);

}
