/*
 * Edits the server list through a GET request guarded by the gateway password. The caller sends
 * the hex MD5 digest of that password, which is compared with a digest computed once and cached in
 * a static field. With an id given, action "delete" removes the entry, "update" edits an existing
 * one, and any other value, or none, creates a new one. RDP settings are rebuilt from the request
 * parameters on each add or update. The reply is "OK" with 200 only when the list operation
 * returns true, otherwise "Failed" with 500.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Hex;
import com.privitra.websocket.handler.RdpParameter;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

public class ServerEditHandler extends AbstractGetHandler {
  private static final Logger logger = Logger.getLogger(ServerEditHandler.class.getName());

  /**
   * Digest of the configured password, set on the first request that gets past the gatewayPwd
   * check and reused afterwards.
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
        // getBytes uses the platform default charset, so the caller's digest must come from the
        // same bytes.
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
    boolean done = false;
    String action = parameters.get("action"); // update delete
    boolean add = false;
    ServerListInterface serverList = UserDataManager.getServerList();
    // The delete, add, update and lookup calls below need an AbstractServerList; any other list
    // type ends with 500.
    if (!(serverList instanceof AbstractServerList)) {
      response.sendText("Not instance of AbstractServerList", 500);
      return;
    }
    AbstractServerList jsonServerList = (AbstractServerList) serverList;
    String resourceId = parameters.get("id");
    if (resourceId == null) {
      response.sendText("No id", 500);
      return;
    }
    
    if (jsonServerList instanceof JsonServerList) {
      ((JsonServerList)jsonServerList).enableLazySave();
    }
    if ("delete".equals(action)) {
      try {
        done = jsonServerList.delete(resourceId);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      // add is true for every action other than "update", e.g. null or "add".
      add = "update".equals(action) ? false : true;
      Connection conn = null;
      if (add) {
        conn = new Connection();
        conn.rdp = new RdpOption();
      } else {
        conn = jsonServerList.getConnectionById(resourceId);
      }

      if (!add && conn == null) {
        response.sendText("Server not found", 500);
        return;
      }

      // resourceId is always non-null here because of the check above, so the id is always set;
      // for an update it is the same id used for the lookup.
      if (resourceId != null) {
        conn.id = resourceId;
      }
      String displayName = parameters.get("displayName");
      if (displayName != null) {
        conn.displayName = displayName;
      }

      // A fresh RdpConfig is filled from all request parameters and assigned onto conn.rdp, and
      // conn.server is then copied from that config.
      RdpConfig config = new RdpConfig();
      RdpParameter.toConfig(parameters, config, Config.getInstance());

      conn.rdp.assign(config);
      conn.server = config.server;
      try {
        if (add) {
          done = jsonServerList.add(conn);
        } else {
          done = jsonServerList.update(conn);
        }
      } catch (IOException e) {
        // An IOException is logged and leaves done false, so the reply is "Failed".
        logger.log(Level.SEVERE, e.getMessage(), e);
      }

    }
    if (done) {
      response.sendText("OK", 200);
    } else
      response.sendText("Failed", 500);
  }

}
