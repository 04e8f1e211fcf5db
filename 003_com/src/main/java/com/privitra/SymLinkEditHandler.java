/*
 * Adds, updates or deletes symlinks through a GET request guarded by the same hex MD5
 * gateway-password check as the server editor, with a separately cached digest. The symlink id
 * comes from the "symlink" parameter; "delete" removes it, "update" loads the existing entry, and
 * any other action builds a new one. On add or update, only parameters present in the request
 * overwrite fields. An add must name a server, and any server given must exist in the server list.
 * The reply is "OK" with 200 only when the list operation returns true, otherwise "Failed" with
 * 500.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Hex;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SymLinkEditHandler extends AbstractGetHandler {
  private static final Logger logger = Logger.getLogger(SymLinkEditHandler.class.getName());

  /**
   * Cached separately from the server editor's digest; it is computed on this handler's first
   * request that gets past the gatewayPwd check.
   */
  private static byte[] passwordHash;

  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    Map<String, String> parameters = request.getParameters();

    // compare the given hash with the MD5 hash of the gateway password to prevent unauthorized access.
    String gatewayPwd = parameters.get("gatewayPwd");
    if (gatewayPwd == null) {
      response.sendText("No gatewayPwd (Hexadecimal MD5 hash)", 500);
      return;
    }
    if (passwordHash == null) {
      String gatewayPassword = Config.getInstance().getPassword();
      if (gatewayPassword == null) {
        response.sendText("Must set up password in gateway.conf first", 500);
        return;
      }
      try {
        passwordHash = MessageDigest.getInstance("MD5").digest(gatewayPassword.getBytes());
      } catch (NoSuchAlgorithmException e) {
        response.sendText("MD5 init error", 500);
        return;
      }
    }
    byte[] encodedPasswordHash = Hex.decodeHex(gatewayPwd.toCharArray());
    // MessageDigest.isEqual returns false for arrays of different length, so a digest that decodes
    // to the wrong number of bytes is rejected.
    if (!MessageDigest.isEqual(passwordHash, encodedPasswordHash)) {
      response.sendText("Wrong gatewayPwd (BASE64 encoded MD5 hash)", 500);
      return;
    }
    String symlinkId = parameters.get("symlink");
    if (symlinkId == null) {
      response.sendText("No symlink id", 500);
      return;
    }
    // The list is used without a type check, unlike the server editor.
    AbstractSymLinkList jsonSymLinkList = UserDataManager.getSymLinkList();
    if (jsonSymLinkList instanceof JsonSymLinkList) {
      ((JsonSymLinkList)jsonSymLinkList).enableLazySave();
    }

    String action = parameters.get("action"); // delete update 
    boolean done = false;
    if ("delete".equals(action)) {
      try {
        done = jsonSymLinkList.delete(symlinkId);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      // add is true for every action other than "update", including a missing action.
      boolean add =  "update".equals(action) ? false : true;
      SymLink symLink = null;
      if (add) {
        symLink = new SymLink();
      } else {
        symLink = jsonSymLinkList.getSymLink(symlinkId);
      }

      if (!add && symLink == null) {
        response.sendText("Symlink not found", 500);
        return;
      }

      String remoteResourceId = parameters.get("server");

      // An add must name a server; on an update the server may be omitted, and the existing
      // resource id is then kept.
      if (add) {
        if (remoteResourceId == null) {
          response.sendText("server not found:" + remoteResourceId, 500);
          return;
        }
      }

      // Any server that is given must match a connection id in the server list, so a symlink is
      // never saved pointing at an unknown server.
      if (remoteResourceId != null && UserDataManager.getServerList().getConnectionById(remoteResourceId) == null) {
        response.sendText("Invalid server", 500);
        return;
      }

      // The id is set from the parameter on every add or update; for an update it is the id the
      // entry was loaded by.
      symLink.setId(symlinkId);
      if (remoteResourceId != null) {
        symLink.setResourceId(remoteResourceId);
      }

      String password = parameters.get("pwd");
      if (password != null) {
        symLink.setPassword(password);
      }

      // validFrom and validTo are milliseconds since the epoch, e.g. "0" for the epoch itself; a
      // value that doesn't parse ends the request with 500 before anything is saved.
      String sValue = parameters.get("validFrom");
      if (sValue != null) {
        try {
          symLink.setValidFrom(new Date(Long.parseLong(sValue)));
        } catch (NumberFormatException e) {
          response.sendText("Invalid validFrom value:" + sValue, 500);
          return;
        }
      }

      sValue = parameters.get("validTo");
      if (sValue != null) {
        try {
          symLink.setValidTo(new Date(Long.parseLong(sValue)));
        } catch (NumberFormatException e) {
          response.sendText("Invalid validTo value:" + sValue, 500);
          return;
        }
      }

      sValue = parameters.get("validTime");
      if (sValue != null) {
        try {
          // validTime is passed as a string, and a NumberFormatException thrown by the setter is
          // reported as an invalid value.
          symLink.setValidTime(sValue);
        } catch (NumberFormatException e) {
          response.sendText("Invalid validTime value:" + sValue, 500);
          return;
        }
      }

      sValue = parameters.get("comment");
      if (sValue != null) {
        symLink.setComment(sValue);
      }

      sValue = parameters.get("parameters");
      if (sValue != null) {
        symLink.setParameters(sValue);
      }

      // Changes made to a loaded entry are only stored through update; an IOException is logged
      // and leaves done false.
      try {
        if (add) {
          done = jsonSymLinkList.add(symLink);
        } else {
          done = jsonSymLinkList.update(symLink);
        }
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    if (done) {
      response.sendText("OK", 200);
    } else
      response.sendText("Failed", 500);
  }

}
