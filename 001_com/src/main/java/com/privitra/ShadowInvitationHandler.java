/*
 * Reads the server, credentials, session number and the control and noConsentPrompt flags from a
 * form-encoded POST body. It asks SessEnvRpc for the invitation and returns it as plain text.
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

/**
 * Returns a shadow invitation for a session on the given server.
 */
public class ShadowInvitationHandler extends AbstractPostHandler {
	private static final Logger logger = Logger.getLogger(ShadowHandler.class.getName());

	@Override
	protected final void handlePost(String query, HttpResponse response) throws HttpHandlerException, UnsupportedEncodingException{
		Map<String, String> params = HttpTool.queryToMap(query);

		String server = params.get("server");
		String domain = params.get("domain");
		// A missing domain is passed on as an empty string.
		if (domain == null)
			domain = "";
		String username = params.get("user");
		String password = params.get("pwd");
		String sessionIDString = params.get("sessionID");
		// Both flags must be present, because trim() on a missing one throws before anything is
		// logged or sent.
		boolean control = AbstractParameter.isTrue(params.get("control").trim());
		boolean silent = AbstractParameter.isTrue(params.get("noConsentPrompt").trim());
		
		logger.log(Level.INFO, "get shadow invitation: server=" + server 
				+ ", domain=" + domain 
				+ ", username=" + username 
				+ ", sessionID=" + sessionIDString
				+ ", control="+ control
				+ ", silent="+silent
				+" from " + sourceIp);
		
		
		// A non-numeric sessionID throws NumberFormatException here, outside the try, so it never
		// becomes a 500 reply.
		long sessionId = Integer.parseInt(sessionIDString);
		// connect to server and get invitation
		
		try{
			String invitation= SessEnvRpc.getInvitation(server, domain, username, password, sessionId, control, silent);
			
			 
			response.sendText(invitation, 200);
			if (logger.isLoggable(Level.FINE))
				logger.fine(invitation);
			
		}catch(Exception e){
			// Any failure from the RPC or from sending is answered with its message and status
			// 500.
			logger.log(Level.SEVERE, "GetInvitation", e);
			response.sendText(e.getMessage(), 500);
		}
	}
}
