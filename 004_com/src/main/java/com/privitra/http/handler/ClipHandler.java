/*
 * Returns the copy text for the session named by parameter s, using type "copy" when none is
 * given. It waits on ctx.a_3 in 50 ms steps for up to 9000 ms until ctx.a holds a non-null a and a
 * non-empty b. Once a_4 is false and the wait passes copyTimeout, it sends fixed fallback text
 * instead. When the loop exhausts 9000 ms, text stays empty. An unknown or non-session handler
 * sends a null body.
 */
package com.privitra.http.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gq;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

public class ClipHandler extends AbstractGetHandler {

	private static final String PARAM_SESSION = "s";
	private static final String PARAM_TYPE = "type";

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) {
		String clientSession = request.getParameter(PARAM_SESSION);
		String clientType = request.getParameter(PARAM_TYPE);
		if (clientType == null)
			clientType = "copy";

		boolean hasClipText = false;

		HandlerInterface handler = ClientManager.getInstance().getHandler(clientSession);
		String text = "";

		if (handler != null && (handler instanceof AbstractSessionHandler)) {

			hasClipText = true;

			int copyTimeout = Config.getInstance().getCopyTimeout();
			// Capped at 3000 ms. For example, a configured value of 5000 becomes 3000, so with a_4
			// false the fallback is chosen after 3050 ms of waits.
			if (copyTimeout > 3000)
				copyTimeout = 3000;

			int timeWindow = 0;

			gq ctx = ((AbstractSessionHandler) handler).getCopyToText(
					clientType,
					((AbstractSessionHandler) handler).getNumericId());

			if (ctx != null) {

				synchronized (ctx.a_3) {
					while (timeWindow < 9000) { // 9 seconds
						if (ctx.a == null 
								|| !(ctx.a.b != null && ctx.a.a != null && ctx.a.b.length() > 0)) {
							// keep waiting while flagged or still within the copy timeout
							if (!ctx.a_4 && timeWindow > copyTimeout) {
								text = "text/plain;\u200c";
								break;
							}
						} else {
							text = ctx.a.a();
							break;
						}
						try {
							// timeWindow counts requested waits, not elapsed time, since wait
							// returns early on notify.
							timeWindow += 50;
							ctx.a_3.wait(50);
						} catch (InterruptedException e) {
							// NO OP
						}
					}
				}
				// Clears the a_4 flag after every wait, whichever way the loop ended.
				ctx.a_4 = false;
			}
		}

		HttpOutStream outputStream = response.getOuputStream();
		boolean cors = false;

		try {

			Response.toStream(
					hasClipText && text != null ? text.getBytes("UTF-8") : null, 
					outputStream, false, header, cors);

		} catch (IOException e) {
			HttpResponse.writeError(outputStream, e);
		}
	}

}
