package com.privitra.http.handler;

import com.google.gson.GsonBuilder;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.websocket.handler.AbstractParameter;
import com.privitra.websocket.handler.ConfigHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerHandler extends AbstractHttpAPIHandler {
  private static final Logger logger = Logger.getLogger(ServerHandler.class.getName());

  @Override
  protected void processAPI(HttpRequest request, HttpResponse response)
      throws HttpHandlerException {

    Map<String, String> parameters = request.getParameters();
    String action = parameters.get("action");
    boolean result = false;

    ServerListInterface serverList = UserDataManager.getServerList();
    if (!(serverList instanceof AbstractServerList)) {
      response.sendText("Not instance of AbstractServerList", 500);
      return;
    }
    AbstractServerList list = ((AbstractServerList) serverList);

    String id = parameters.get("id");
    String protocol = parameters.get("protocol");
    if ("list".equals(action)) {
      handleList(id, list, response, parameters.get("callback"), protocol);
      return;
    }

    if (id == null) {
      response.sendText("No id", 500);
      return;
    }
    if (list instanceof JsonServerList) {
      ((JsonServerList) list).enableLazySave();
    }

    if ("delete".equals(action)) {
      try {
        result = list.delete(id);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      final boolean isAdd = !"update".equals(action);
      Connection conn = isAdd ? new Connection() : list.getConnectionById(id);
      if (!isAdd && conn == null) {
        response.sendText("Server not found", 500);
        return;
      }

      if (id != null) {
        conn.id = id;
      }

      String val = parameters.get("displayName");
      if (val != null) {
        conn.displayName = val;
      }

      AbstractParameter.toConnection(parameters, conn, Config.getInstance(), protocol);

      try {
        result = isAdd ? list.add(conn) : list.update(conn);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    if (result) {
      response.sendText("OK", 200);
    } else {
      response.sendText("Failed", 500);
    }
  }

  private void handleList(
      String id, AbstractServerList list, HttpResponse response, String callback, String protocol) {
    String json;
    int code = 200;
    if (id != null) {
      Connection server = list.getConnectionById(id);
      if (server != null) {
        json =
            new GsonBuilder()
                .registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
                .disableHtmlEscaping()
                .create()
                .toJson(server, Connection.class);
      } else {
        code = 500;
        json = HttpResponse.errorJson("Not Found");
      }
    } else {
      json = list.toJsonTable(protocol);
    }

    if (callback != null) {
      json = ConfigHandler.addCallback(json, callback);
    }
    response.sendJson(json, code);
  }
}
