/*
 * Serves a session's clipboard text over GET. It looks up the session handler by the 's' parameter
 * and asks it for a ClipboardState of the requested type, defaulting to "copy". It then waits on
 * that state's lock until clipboard text arrives or the wait runs out, and writes the result as
 * UTF-8.
 */
package com.privitra.http.handler;

import com.privitra.ClipboardState;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

public class ClipHandler extends AbstractGetHandler {

	private static final String PARAM_SESSION = "s";
	private static final String PARAM_TYPE = "type";

	public ClipHandler() {
	}

	@Override
	protected void doGet(HttpRequest req, HttpResponse res) {
		String sessionId = req.getParameter(PARAM_SESSION);
		String type = req.getParameter(PARAM_TYPE);
		if (type == null) {
			type = "copy";
		}
		HandlerInterface h = ClientManager.getInstance().getHandler(sessionId);
		boolean valid = h != null && h instanceof AbstractSessionHandler;
		HttpOutStream os = res.getOuputStream();
		try {
			String data = "";
			ClipboardState cs = null;
			// The configured copy timeout is capped at 3000 ms, and the loop below also stops at
			// 9000 ms in total. For example, with timeout 3000 and pending false, 50 ms waits run
			// until n reaches 3050, and then a placeholder text is returned. While pending stays
			// true, the loop ends at n = 9000 with data still an empty string.
			int timeout = Config.getInstance().getCopyTimeout();
			if (timeout > 3000) {
				timeout = 3000;
			}
			if(valid) {
				cs = ((AbstractSessionHandler) h).getCopyToText(type,
						((AbstractSessionHandler) h).getNumericId());
			}
			if (valid && cs != null) {
				int n = 0;
				synchronized (cs.lock) {
					while (n < 9000) {
						if (cs.clipboardData != null && cs.clipboardData.text != null && cs.clipboardData.content != null
								&& cs.clipboardData.text.length() > 0) {
							data = cs.clipboardData.toText();
							break;
						}
						// keep waiting while pending or within the copy timeout
						if (cs.pending || n <= timeout) {
							try {
								n += 50;
								cs.lock.wait(50);
							} catch (InterruptedException ex) {
							}
							continue;
						}
						data = "text/plain;\u200c";
						break;
					}
				}
				// Cleared after the wait whatever its outcome, outside the synchronized block.
				cs.pending = false;
			} 
			// An unknown session id leaves bs null, and that null is what Response.toStream
			// receives.
			byte[] bs = valid && data != null ? data.getBytes("UTF-8") : null;
			Response.toStream(bs, os, false, this.header, false);
		} catch (IOException ex) {
			HttpResponse.writeError(os, ex);
		}
	}

}
