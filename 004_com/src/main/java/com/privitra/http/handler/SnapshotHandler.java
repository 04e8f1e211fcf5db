package com.privitra.http.handler;

import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.GetSnapshot;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.Response;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Returns the snapshot image of a single session.
 */
public class SnapshotHandler extends AbstractHttpAPIHandler {
  private static Logger logger = Logger.getLogger(SnapshotHandler.class.getName());
  
  @Override
  protected void processAPI(HttpRequest request, HttpResponse response)
      throws HttpHandlerException {
    Map<String, String> parameters = request.getParameters();

    String id = parameters.get("id");
    
    ClientManager manager = ClientManager.getInstance(); 
    SessionInformation info = null;
    if (id != null) {
      String strID = manager.toStrID(id);
      if (strID != null) {
        id = strID;
      }
      info = manager.getSessionInfo(id);
    }
    
    if (info == null) {
      response.sendJson(HttpResponse.errorJson("Invalid id: " + id), 500);
    } else {
      if (info instanceof GetSnapshot) {
        String type = parameters.get("type");
        if (type != null && !isHeaderValue(type)) {
          response.sendJson(HttpResponse.errorJson("Invalid type"), 500);
          return;
        }
        byte[] data;
        try {
          data = ((GetSnapshot)info).getSnapshot(type);
          if (data != null) {
            Response.toStream(
                data, response.getOuputStream(),
                false,
                header,
                false, "image/" + type);
          } else {
            response.sendJson(HttpResponse.errorJson("Failed to get snapshot: " + id), 500);
          }
        } catch (IOException e) {
          response.sendJson(HttpResponse.errorJson("Internal error for snapshot: " + id), 500);
          logger.log(Level.SEVERE, "Snapshot", e);
        }
      } else {
        response.sendJson(HttpResponse.errorJson("Invalid Session: " + id), 500);
      }
    }
  }

  private static boolean isHeaderValue(String value) {
    for (int i = 0, length = value.length(); i < length; i++) {
      char c = value.charAt(i);
      if ((c < 0x20 && c != '\t') || c == 0x7f) {
        return false;
      }
    }
    return true;
  }
}
