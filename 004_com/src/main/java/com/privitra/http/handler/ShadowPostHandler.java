package com.privitra.http.handler;

import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.mststs.SessEnvRpc;
import com.privitra.websocket.handler.AbstractParameter;
import com.privitra.websocket.handler.ShadowHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShadowPostHandler extends AbstractPostHandler {
  private static final String PARAM_SESSIONID = "sessionID";
  private static final String PARAM_CONTROL = "control";
  private static final String PARAM_NO_CONSENT_PROMPT = "noConsentPrompt";
  private static final Logger logger = Logger.getLogger(ShadowHandler.class.getName());

  @Override
  protected void doPost(HttpHeader requestHeader, String body, HttpResponse response)
      throws HttpHandlerException, UnsupportedEncodingException {
    Map<String, String> parameters = HttpTool.queryToMap(body);

    String server = parameters.get("server");
    String domain = parameters.get("domain");
    if (domain == null) {
      domain = "";
    }
    String user = parameters.get("user");
    String pwd = parameters.get("pwd");
    String sessionID = parameters.get(PARAM_SESSIONID);
    boolean control = AbstractParameter.isTrue(parameters.get(PARAM_CONTROL).trim());
    boolean noConsentPrompt = AbstractParameter.isTrue(parameters.get(PARAM_NO_CONSENT_PROMPT).trim());

    logger.log(Level.INFO, 
        "get shadow invitation: server=" + server + ", domain=" + domain +
        ", username=" + user + ", sessionID=" + sessionID + 
         ", control=" + control + ", silent=" + noConsentPrompt + " from " + clientIp);

    long sID = Integer.parseInt(sessionID);
    try {
      String invitation = SessEnvRpc.getInvitation(
          server, domain, user, pwd, sID, control, noConsentPrompt);
  
      response.sendText(invitation, 200);
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(invitation);
      }
    } catch ( Exception e) {
      logger.log(Level.SEVERE, "GetInvitation", e);
      response.sendText(e.getMessage(), 500);
    }

  }
}
