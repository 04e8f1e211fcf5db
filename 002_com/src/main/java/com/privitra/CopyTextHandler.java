/*
 * Answers a GET with copied text from the session named by parameter s. It looks up that session's
 * handler and takes its copy buffer for the requested type, which defaults to "copy". It then
 * waits on the buffer's lock until text arrives, the timeout passes or 9000 ms of waiting add up.
 * The text is sent as UTF-8, while an unknown session gets a null body.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

public class CopyTextHandler extends AbstractGetHandler {
	
	@Override
	public void doGet(HttpRequest req, HttpResponse resp) {
		String sessionId=req.getParameter("s");
		String type=req.getParameter("type");
		if(type==null) type="copy";
		
		HandlerInterface handler = ClientManager.getInstance().getHandler(sessionId);
		boolean valid=handler!=null && handler instanceof AbstractSessionHandler;

		HttpOutStream out = resp.getOuputStream();
		try {
			String text="";
			int timeout=Config.getInstance().getCopyTimeout();
			if(timeout>3000){
				//maximum 3 seconds
				timeout=3000;
			}
			if(valid){
				CopyTextBuffer ctb = ((AbstractSessionHandler)handler).getCopyToText(type, ((AbstractSessionHandler)handler).getNumericId());
				if(ctb!=null){
					int ttl=0;
					synchronized(ctb.lock){
						// Each pass waits up to 50 ms and adds 50 to ttl, so ttl counts nominal
						// time; a notify on the lock ends a wait early.
						while(ttl<9000){
							boolean processed=ctb.value!=null && ctb.value.text!=null && ctb.value.source!=null && ctb.value.text.length()>0;
							if(processed){
								text = ctb.value.getText();
								break;
							}
							// Only an open buffer gives up at the timeout; a closed one keeps
							// waiting up to 9000. With a 3000 ms timeout the placeholder is sent
							// once ttl reaches 3050.
							if(!ctb.closed && ttl>timeout){
								text = "text/plain;\u200c";
								break;
							}
							try{
								ttl+=50;
								ctb.lock.wait(50);
							}
							catch(InterruptedException e){}
						}
							
					}
					// Reset outside the lock so the next request sees an open buffer.
					ctb.closed=false;
				}
			}
			// If the session has no buffer, text stays empty and an empty body is sent.
			byte[] bytes = valid && text!=null? text.getBytes("UTF-8") : null;
			Response.toStream(bytes, out, false, header, false);
		} catch (IOException e) {
			HttpResponse.writeError(out, e);
		}
	}
}
