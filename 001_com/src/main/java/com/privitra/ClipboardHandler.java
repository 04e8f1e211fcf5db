/*
 * Returns the clipboard text of the session named by parameter s. The session handler supplies a
 * ResultHolder for the requested copy type, which defaults to "copy". The request then waits on
 * the holder's lock in 50 ms steps until non-empty text arrives or the limit passes, and streams
 * the UTF-8 bytes through Response.toStream. When no matching session handler exists, null data is
 * passed.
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

public class ClipboardHandler extends AbstractGetHandler {


	@Override
	public void doGet(HttpRequest request,HttpResponse httpResponse) {
		String sessionId = request.getParameter("s");
		String copyType = request.getParameter("type");
		if(copyType==null) {
			copyType="copy";
		}
		HandlerInterface handler = ClientManager.getInstance().getHandler(sessionId);
		boolean found = handler != null && handler instanceof AbstractSessionHandler;
		
		HttpOutStream httpOutStream = httpResponse.getOuputStream();
		try {
			String result = "";
			int timeout = Config.getInstance().getCopyTimeout();
			// The configured copy timeout is capped at 3000 ms.
			if(timeout > 3000) {
				timeout = 3000;
			}
			ResultHolder holder;
			if (found && (holder = ((AbstractSessionHandler)handler).getCopyToText(copyType,((AbstractSessionHandler)handler).getNumericId()) ) != null) {
				int count = 0;
				synchronized (holder.lock) {
					while (count < 9000) {

						if (holder.result != null && holder.result.text != null
								&& holder.result.text.length() > 0) {
							result = holder.result.getText();
							break;
						}
						// Waiting continues while count is at most the timeout. A timeout of 1000
						// gives waits at counts 0 through 1000, 21 waits of 50 ms, before the
						// fallback. A holder marked done with no result also keeps waiting until
						// count reaches 9000, leaving result empty.
						if ((holder.done && holder.result == null) || count <= timeout) {
							try {
								count += 50;
								holder.lock.wait(50);
							} catch (InterruptedException e) {
							}
						} else {
							// The fallback is sent once the wait limit passes without text.
							result = "text/plain;\u200c";
							break;
						}
					}
				}
				// done is cleared after every read from this holder.
				holder.done = false;
			}
			byte[] data = (found && result!=null ? result.getBytes("UTF-8"):null);
			Response.toStream(data, httpOutStream, false, header, false);
			return;
		} catch (IOException e) {
			HttpResponse.writeError(httpOutStream, e);
		}
	}

}
