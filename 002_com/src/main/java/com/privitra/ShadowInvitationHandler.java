/*
 * Handles a posted form that asks a server for an invitation to shadow a session. It reads server,
 * domain, user, pwd, sessionID and the control and noConsentPrompt flags, passes them to
 * SessEnvRpc.getInvitation, and returns the resulting XML as text.
 */
package com.privitra;

import com.privitra.http.HttpTool;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.mststs.SessEnvRpc;
import com.privitra.websocket.handler.AbstractParameter;
import com.privitra.websocket.handler.ShadowHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShadowInvitationHandler extends AbstractPostHandler {

	private static final Logger logger = Logger.getLogger(ShadowHandler.class.getName());

	@Override
	protected final void handlePostBody(String body, HttpResponse response) throws HttpHandlerException,
			UnsupportedEncodingException {
		Map<String, String> map = HttpTool.queryToMap(body);
		String server = map.get("server");
		String domain = map.get("domain");
		// A missing domain is sent as an empty string.
		if (domain == null) {
			domain = "";
		}
		String username = map.get("user");
		String password = map.get("pwd");
		String strSessId = map.get("sessionID");
		String control = map.get("control").trim();
		// Both flags are trimmed and then read by AbstractParameter.isTrue.
		boolean controlFlag = AbstractParameter.isTrue(control);
		String silent = map.get("noConsentPrompt").trim();
		boolean silentFlag = AbstractParameter.isTrue(silent);

		logger.log(Level.INFO,
				"get shadow invitation: server=" + server + ", domain=" + domain + ", username=" + username + ", sessionID="
						+ strSessId + ", control=" + controlFlag + ", silent=" + silentFlag + " from " + sourceIp);
		// The session id is parsed as an int and then widened to long.
		long sessionId = Integer.parseInt(strSessId);
		try {
			String xmlData = SessEnvRpc.getInvitation(server, domain, username, password, sessionId, controlFlag, silentFlag);
			response.sendText(xmlData, 200);
			
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(xmlData);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "GetInvitation", e);
			response.sendText(e.getMessage(), 500);
			return;
		}
	}

}
