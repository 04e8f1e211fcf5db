package com.privitra.http.handler;

import com.google.gson.GsonBuilder;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.websocket.handler.ConfigHandler;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SymlinkHandler extends AbstractHttpAPIHandler {
  private static final Logger logger = Logger.getLogger(SymlinkHandler.class.getName());

  @Override
  protected void processAPI(HttpRequest request, HttpResponse response)
      throws HttpHandlerException {

    Map<String, String> parameters = request.getParameters();
    String action = parameters.get("action");
    String symlinkId = parameters.get("symlink");
    boolean result = false;

    AbstractSymLinkList list = UserDataManager.getSymLinkList();
    if ("list".equals(action)) {
      handleList(
          symlinkId,
          list,
          response,
          parameters.get("callback"),
          parameters.get("protocol"));
      return;
    }

    if (symlinkId == null) {
      response.sendText("No symlink id", 500);
      return;
    }
    if (list instanceof JsonSymLinkList) {
      ((JsonSymLinkList) list).enableLazySave();
    }

    if ("delete".equals(action)) {
      try {
        result = list.delete(symlinkId);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      // anything other than an update creates a new symlink
      final boolean isAdd = !"update".equals(action);
      SymLink symlink = isAdd ? new SymLink() : list.getSymLink(symlinkId);
      if (!isAdd && symlink == null) {
        response.sendText("Symlink not found", 500);
        return;
      }

      String value = parameters.get("server");
      if (isAdd && value == null) {
        response.sendText("server not found:" + value, 500);
        return;
      }

      symlink.setId(symlinkId);
      if (value != null) {
        symlink.setResourceId(value);
      }
      value = parameters.get("pwd");
      if (value != null) {
        symlink.setPassword(value);
      }

      value = parameters.get("validFrom");
      if (value != null) {
        try {
          symlink.setValidFrom(new Date(Long.parseLong(value)));
        } catch (NumberFormatException e) {
          response.sendText("Invalid validFrom value:" + value, 500);
          return;
        }
      }

      value = parameters.get("validTo");
      if (value != null) {
        try {
          symlink.setValidTo(new Date(Long.parseLong(value)));
        } catch (NumberFormatException e) {
          response.sendText("Invalid validTo value:" + value, 500);
          return;
        }
      }

      value = parameters.get("validTime");
      if (value != null) {
        try {
          symlink.setValidTime(value);
        } catch (NumberFormatException e) {
          response.sendText("Invalid validTime value:" + value, 500);
          return;
        }
      }

      value = parameters.get("comment");
      if (value != null) {
        symlink.setComment(value);
      }
      value = parameters.get("parameters");
      if (value != null) {
        symlink.setParameters(value);
      }
      value = parameters.get("terminateAll");
      if (value != null) {
        symlink.setTerminateAll(Boolean.parseBoolean(value));
      }

      try {
        result = isAdd ? list.add(symlink) : list.update(symlink);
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
      String id, AbstractSymLinkList list, HttpResponse response, String callback, String protocol) {
    String json;
    int code = 200;
    if (id != null) {
      SymLink symlink = list.getSymLink(id);
      if (symlink != null) {
        json =
            new GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(symlink, SymLink.class);
      } else {
        code = 500;
        json = HttpResponse.errorJson("Not Found");
      }
    } else {
      json = list.toJsonTable();
    }

    if (callback != null) {
      json = ConfigHandler.addCallback(json, callback);
    }
    response.sendJson(json, code);
  }
}
