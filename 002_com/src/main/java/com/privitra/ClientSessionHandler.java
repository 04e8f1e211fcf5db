/*
 * Answers GET requests about client sessions with JSON, which can be wrapped in a JSONP callback.
 * The first case that matches wins: action=delete ends the session named by id, an id alone
 * returns that session's info, and an ids list returns an array of infos. Otherwise the server,
 * user, domain, symlink and __ip parameters filter the session table, and with none of them the
 * whole table is returned.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.ConfigHandler;

import java.util.HashMap;
import java.util.Map;

public class ClientSessionHandler extends PasswordProtectedGetHandler {
	/**
	 * Only these request parameters become query filters, and any others are ignored.
	 */
	private static final String FILTER_KEYS[] = { "server", "user", "domain", "symlink", "__ip" };

	@Override
	protected final void handleGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
		Map<String, String> map = request.getParameters();
		String action = map.get("action");
		String strSessionId = map.get("id");
		String strSessionIds = map.get("ids");
		String cb = map.get("callback");
		ClientManager manager = ClientManager.getInstance();
		if (strSessionId != null) {
			// If the manager can map the id, its unique form replaces it; otherwise the id given
			// is used unchanged.
			String uniqueId = manager.toStrID(strSessionId);
			if (uniqueId != null) {
				strSessionId = uniqueId;
			}
		}
		int statusCode = 200;
		String json;
		if ("delete".equals(action)) {
			if (strSessionId == null) {
				json = HttpResponse.errorJson("Not found");
			} else {
				if (manager.terminateSession(strSessionId)) {
					json = "{}";
				} else {
					statusCode = 500;
					json = HttpResponse.errorJson("Failed");
				}
			}
		} else if (strSessionId != null) {
			SessionInformation info = manager.getSessionInfo(strSessionId);
			if (info == null) {
				statusCode = 500;
				json = HttpResponse.errorJson("Not Found");
			} else {
				json = info.toJson();
			}
		} else if (strSessionIds != null) {
			StringBuilder builder = new StringBuilder();
			String[] ids = strSessionIds.split(",");
			builder.append("[");
			for (int i = 0; i < ids.length; i++) {
				if (i > 0) {
					builder.append(",");
				}
				// Each entry is mapped the same way as a single id.
				String uniqueId = manager.toStrID(ids[i]);
				SessionInformation info = null;
				if (uniqueId != null) {
					info = manager.getSessionInfo(uniqueId);
				}
				if (info != null) {
					builder.append(info.toJson());
				} else {
					// An unknown id yields an empty object, so array positions follow the input
					// order; for example, ids=a,b with b unknown gives [{...},{}].
					builder.append("{}");
				}
			}
			builder.append("]");
			json = builder.toString();
		} else {
			Map<String, String> filter = new HashMap<String, String>();
			for (String key : FILTER_KEYS) {
				String value = map.get(key);
				if (value != null) {
					filter.put(key, value);
				}
			}
			if (filter.size() == 0) {
				json = manager.toJsonTable();
			} else {
				json = manager.query(filter);
			}
		}
		// The callback wraps every outcome, errors included.
		if (cb != null) {
			json = ConfigHandler.addCallback(json, cb);
		}
		response.sendJson(json, statusCode);
	}
}
