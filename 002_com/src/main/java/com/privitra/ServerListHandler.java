/*
 * Manages the server list through GET requests and works only when the configured list is an
 * AbstractServerList. action=list returns the whole table as JSON, which the protocol parameter
 * can limit, or a single connection when id is given, with an optional JSONP callback. Every other
 * action needs an id and then deletes a connection, updates an existing one or adds a new one,
 * replying OK or Failed.
 */
package com.privitra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.AbstractParameter;
import com.privitra.websocket.handler.ConfigHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerListHandler extends PasswordProtectedGetHandler {
	private static final Logger logger = Logger.getLogger(ServerListHandler.class.getName());

	@Override
	final protected void handleGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
		Map<String, String> map = request.getParameters();
		String action = map.get("action");
		ServerListInterface list = UserDataManager.getServerList();
		AbstractServerList jsonList;
		if (list instanceof AbstractServerList) {
			jsonList = (AbstractServerList) list;
		} else {
			response.sendText("Not instance of AbstractServerList", 500);
			return;
		}
		boolean ok = false;

		String id = map.get("id");
		String strProtocol = map.get("protocol");
		if ("list".equals(action)) {
			String cb = map.get("callback");
			int statusCode = 200;
			String json;
			if (id == null) {
				json = jsonList.toJsonTable(strProtocol);
			} else {
				Connection con = jsonList.getConnectionById(id);
				if (con == null) {
					statusCode = 500;
					json = HttpResponse.errorJson("Not Found");
				} else {
					GsonBuilder builder = new GsonBuilder();
					// Path fields need a custom adapter to serialize. HTML escaping is turned off
					// so that characters such as < or = stay literal in the JSON.
					builder.registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter());
					builder.disableHtmlEscaping();

					Gson gson = builder.create();
					json = gson.toJson(con, Connection.class);
				}
			}
			if (cb != null) {
				json = ConfigHandler.addCallback(json, cb);
			}
			response.sendJson(json, statusCode);
			return;
		}

		if (id == null) {
			response.sendText("No id", 500);
			return;
		}
		// JSON-backed lists are switched to lazy saving before any change is made.
		if (jsonList instanceof JsonServerList) {
			((JsonServerList) jsonList).enableLazySave();
		}
		if ("delete".equals(action)) {
			try {
				ok = jsonList.delete(id);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		} else {
			Connection con;
			// Any action other than update or delete, including none at all, creates a new
			// connection.
			boolean isNew = !"update".equals(action);
			if (isNew) {
				con = new Connection();
			} else {
				con = jsonList.getConnectionById(id);
			}
			if (!isNew && con == null) {
				response.sendText("Server not found", 500);
				return;
			}
			if (id != null) {
				con.id = id;
			}
			String displayName = map.get("displayName");
			if (displayName != null) {
				con.displayName = displayName;
			}
			// The remaining request parameters are copied onto the connection, interpreted for the
			// given protocol.
			AbstractParameter.toConnection(map, con, Config.getInstance(), strProtocol);			
			
			try {
				if (isNew) {
					ok = jsonList.add(con);
				} else {
					ok = jsonList.update(con);
				}
			} catch (IOException e) {
				// A storage error is logged and leaves ok false, so the reply is Failed.
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		if (ok) {
			response.sendText("OK", 200);
		} else {
			response.sendText("Failed", 500);
		}
	}
}
