package com.privitra.http.handler;

import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.handler.ConfigHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * No parameter
 *  return session table for all sessions
 *  
 *  Following parameter can be used as a filter
 * server, user, domain, symlink, __ip
 *  
 * One id parameter
 *  for single session query
 *  
 * Multi ids
 *  for multiple sessions query.
 * 
 * 
 */
public class SessionHandler extends AbstractHttpAPIHandler{
  
  
  private static final String FIELD_IDS = "ids";
  
  private static final String[] QUERY_PARAMETERS = new String[]{
    "server",
    "user",
    "domain",
    "symlink",
    "__ip"
  };
  

  @Override
  protected void processAPI(HttpRequest request, HttpResponse response)
      throws HttpHandlerException {
    Map<String,String> parameters = request.getParameters();
    
    String action = parameters.get("action");
    String id = parameters.get("id");
    String ids = parameters.get(FIELD_IDS);
    String callback = parameters.get("callback");
    
    ClientManager manager = ClientManager.getInstance();
    String strID = null;
    if (id != null && (null != (strID = manager.toStrID(id)))) {
      id = strID;
    }
    
    int code = 200;
    String json;

    if ("delete".equals(action)) {
      if (id == null) {
        json = HttpResponse.errorJson("Not found");
      } else {
        if (manager.terminateSession(id)) {
          json = "{}";
        } else {
          code = 500;
          json = HttpResponse.errorJson("Failed");
        }
      }
    } else {
      if (id != null) {
        SessionInformation info = manager.getSessionInfo(id);
        if (info == null) {
          code = 500;
          json = HttpResponse.errorJson("Not Found");
        } else {
          json = info.toJson();
        }
      } else if (ids != null) {
        json = getMultiSessionInfo(ids, manager);
      } else {
        Map<String,String> params = new HashMap<String,String>();
        for (String field : QUERY_PARAMETERS) {
          String value = parameters.get(field);
          if (value != null) {
            params.put(field, value);
          }
        }
        if (params.size() == 0) {
          json = manager.toJsonTable();
        } else {
          json = manager.query(params);
        }

      }
    }

    if (callback != null) {
      json = ConfigHandler.addCallback(json, callback);
    }
    response.sendJson(json, code);
  }
  
  
  private String getMultiSessionInfo(String ids, ClientManager manager) {
    StringBuilder sb = new StringBuilder();
    String[] sessionIDs = ids.split(",");
    sb.append("[");
    String strID = null;
    for (int i = 0, length = sessionIDs.length; i < length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      if ((strID = manager.toStrID(sessionIDs[i])) != null) {
        SessionInformation info = manager.getSessionInfo(strID);
        if (info != null) {
          sb.append(info.toJson());
        } else {
          sb.append("{}");
        }
      } else {
        sb.append("{}");
      }
    }
    sb.append("]");
    return sb.toString();
  }


}
