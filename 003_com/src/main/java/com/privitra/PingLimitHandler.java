/*
 * Echoes every text or binary frame back to the sender until a frame limit is hit. Each frame
 * first passes checkPingLimit, then bumps pingCount and is sent back unchanged.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;
import java.util.logging.Logger;

public class PingLimitHandler extends AbstractHandler {

	private int pingCount = 0;
	private Logger logger = Logger.getLogger(PingLimitHandler.class.getName());
	
	@Override
	public void processHandShake(String path, Map<String, String> params) throws Exception {
		
	}

	@Override
	public void onText(String message) throws Exception {
		
		checkPingLimit();
		
		pingCount ++;
		out.send(message);
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		
		checkPingLimit();
		
		pingCount ++;
		out.send(data, 0, data.length);
	}

	private final void checkPingLimit()throws ClientException{
		
		// The check runs before the increment, so frames 1 to 31 are echoed. On the 32nd frame
		// pingCount is 31, so the socket closes and the thrown ClientException stops that frame.
		if(pingCount > 30){
			String txt = "You can only ping 30 times";
			logger.warning(txt);
			out.close(0, null);
			throw new ClientException(txt);
		}
	}
}
