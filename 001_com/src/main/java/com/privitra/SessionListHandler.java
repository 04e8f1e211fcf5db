/*
 * Serves session information as JSON through ClientManager. With action=delete it terminates one
 * session. Otherwise it returns one session by id, several by a comma list in ids, or all
 * sessions, optionally filtered by the queryKeys parameters. Any callback parameter wraps the JSON
 * through ConfigHandler.addCallback.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.ConfigHandler;

import java.util.HashMap;
import java.util.Map;

public class SessionListHandler extends PasswordProtectedGetHandler {
	/**
	 * Only these parameter names are copied into the filter, and absent ones are left out.
	 */
	private static final String[] queryKeys = {"server", "user", "domain", "symlink", "__ip"};

	@Override
	protected final void handleGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {
		Map<String, String> param = req.getParameters();
		String action = param.get("action");
		String id = param.get("id");
		String ids = param.get("ids");
		String callback = param.get("callback");
		
		ClientManager cm = ClientManager.getInstance();
		
		if( id != null ) {
			// The id is replaced by ClientManager's converted form when one exists, and used as
			// given otherwise.
			String strID = cm.toStrID(id);
			if( strID != null )
				id = strID;
		}

		int error = 200;
		String json;

		if ("delete".equals(action)) {
			if (id == null) 
				json =HttpResponse.errorJson( "Not found");
			else if (cm.terminateSession(id)) 
				json = "{}";
			else {
				error = 500;
				json = HttpResponse.errorJson("Failed");
			} 
		} else {
			if (id != null) {
				// get a single session information
				SessionInformation session = cm.getSessionInfo(id);
				if( session == null ) {
					error = 500;
					json = HttpResponse.errorJson("Not Found");
				} else {
					json = session.toJson();
				}
			} else if( ids != null ) {
				// get multiple session information
				json = multipleIds( cm, ids );
			} else {
				Map<String, String> filter = new HashMap<String, String>();
				
				for( String key : queryKeys ) {
					String filterValue = param.get(key);
					if( filterValue != null )
						filter.put(key, filterValue);
				}
				
				// When none of the filter parameters is present, the full table is returned
				// instead of a query.
				if( filter.size() == 0)
					json = cm.toJsonTable();
				else
					json = cm.query(filter);
			}
		}
		
		if( callback != null) 
			json = ConfigHandler.addCallback(json, callback);
		
		resp.sendJson( json ,error );
	}

	/**
	 * Builds a JSON array with one entry per listed id, in order, using {} for ids that do not
	 * convert or have no session. For example, "a,,b" yields three entries, while split drops
	 * trailing empties so "a,b," yields two.
	 */
	private static String multipleIds(ClientManager cm, String ids) {
		StringBuilder sb = new StringBuilder();
		String[] list = ids.split(",");
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			if (i > 0)
				sb.append(",");
			String id = cm.toStrID(list[i]);
			if( id != null ) {
				SessionInformation session = cm.getSessionInfo(id);
				if (session != null)
					sb.append(session.toJson());
				else
					sb.append("{}");
			} else {
				sb.append("{}");
			}
				
		}
		sb.append("]");
		
		return sb.toString();
	}
}
