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

/**
 * Lists, adds, updates and deletes servers of the server list.
 * 
 * action=list returns all servers as JSON, or a single server when an id is given.
 * action=delete removes the server with the given id.
 * action=update changes the server with the given id; any other action adds a new server.
 */
public class ServerListHandler2 extends PasswordProtectedGetHandler {
	private static final Logger logger = Logger.getLogger(ServerListHandler2.class.getName());


	@Override
	protected final void handleGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {
		Map<String, String> param = req.getParameters();
		String action = param.get("action");
		boolean success = false;

		ServerListInterface slist = UserDataManager.getServerList();
		// Lookup and editing by id need an AbstractServerList, so other list types are refused.
		if (!(slist instanceof AbstractServerList)) {
			resp.sendText("Not instance of AbstractServerList", 500);
			return;
		}

		AbstractServerList servers = (AbstractServerList) slist;
		String id = param.get("id");
		String protocol = param.get("protocol");
		// Listing needs no id. Without one, protocol is passed to toJsonTable to build the whole
		// table.
		if ("list".equals(action)) {
			// list json
			int error = 200;
			String json;
			String callback = param.get("callback");

			if( id != null) {
				Connection c = servers.getConnectionById(id);
				if (c != null) {
					// Path fields need their own adapter. HTML escaping is off so that characters
					// such as '<' and '=' stay literal in the JSON.
					Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
							.disableHtmlEscaping().create();
					json = gson.toJson(c, Connection.class);
				} else {
					error = 500;
					json = HttpResponse.errorJson("Not Found");
				}
			} else {
				json = servers.toJsonTable(protocol);
			}
			
			// When a callback is given, the JSON is wrapped in it.
			if( callback != null ) {
				json = ConfigHandler.addCallback(json, callback);
			}
			
			resp.sendJson( json, error);
			
			return; // return json
		}

		// Every action other than list needs an id.
		if (id == null) {
			resp.sendText("No id", 500);
			return; // no id
		}

		// Only JsonServerList has lazy saving; it is enabled before any change.
		if (servers instanceof JsonServerList)
			((JsonServerList) servers).enableLazySave();

		if ("delete".equals(action)) {
			try {
				success = servers.delete(id);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		} else {

			// Any action other than update or delete, including a missing action, adds a new
			// server.
			boolean add = !"update".equals(action);

			Connection c;
			if (add) { // create connection
				c = new Connection();
			} else { // find existing connection by ID
				c = servers.getConnectionById(id);
			}
			if (!add && c == null) {
				resp.sendText("Server not found", 500);
				return; // server not found.
			}

			if (id != null)
				c.id = id;

			String name = param.get("displayName");
			if (name != null)
				c.displayName = name;

			// The remaining request parameters are copied into the connection for the given
			// protocol.
			AbstractParameter.toConnection(param, c, Config.getInstance(), protocol);

			// Add or Update the item.
			try {
				if (add)
					success = servers.add(c);
				else {
					success = servers.update(c);
				}
			} catch (IOException e) {
				// An IOException is only logged, so success stays false and the reply is "Failed".
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		if (success) {
			resp.sendText("OK", 200);
		} else {
			resp.sendText("Failed", 500);
		}
	}
}
