/*
 * Thrown when a new session exceeds the concurrent limit; both constructors use
 * Message.ERROR_LICENSE_NUMBER, and the second adds the count to the text.
 */
package com.privitra.gateway.client;

import com.privitra.websocket.Message;

public class MaxNumberReachedException extends ClientException {
	private static final long serialVersionUID = 1L;

	public MaxNumberReachedException(){
		super("Maximum number of concurrent users is reached.", Message.ERROR_LICENSE_NUMBER);
	}

	public MaxNumberReachedException(int concurrent){
		super("Maximum number of concurrent users is reached: " + concurrent, Message.ERROR_LICENSE_NUMBER);
	}
}
