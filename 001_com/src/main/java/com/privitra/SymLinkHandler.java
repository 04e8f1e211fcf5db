/*
 * Manages the symlink list through one GET endpoint. action=list returns one link by its symlink
 * id, or the whole table, as JSON. delete removes a link, update edits an existing one, and any
 * other action creates one. Add and update copy each optional parameter that is present onto the
 * link, save it, and answer OK or Failed.
 */
package com.privitra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.ConfigHandler;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SymLinkHandler extends PasswordProtectedGetHandler {
	private static final Logger logger = Logger.getLogger(SymLinkHandler.class.getName());
	
	@Override
	final protected void handleGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {
		Map<String, String> param = req.getParameters();
		String action = param.get("action");
		String symlinkId = param.get("symlink");
		
		AbstractSymLinkList slist = UserDataManager.getSymLinkList();
		if( "list".equals(action) ) {
			// list json
			int error = 200;
			String json;
			String callback = param.get("callback");
			param.get("protocol");
			
			if( symlinkId != null) {
				SymLink link = slist.getSymLink(symlinkId);
				if (link != null) {
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					json = gson.toJson(link, SymLink.class);
				} else {
					error = 500;
					json = HttpResponse.errorJson("Not Found");
				}
			} else {
				json = slist.toJsonTable();
			}

			if( callback != null ) 
				json = ConfigHandler.addCallback(json, callback);
			
			resp.sendJson( json, error);
			return;
		}

		// Every action except list needs the symlink parameter.
		if (symlinkId== null) {
			resp.sendText("No symlink id", 500);
			return; // no id
		}
		
		// JSON-backed lists are switched to lazy saving before any change is made.
		if (slist instanceof JsonSymLinkList)
			((JsonSymLinkList) slist).enableLazySave();
		
		boolean success = false;
		if ("delete".equals(action)) {
			try {
				success = slist.delete(symlinkId);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		} else {
			SymLink symlink;
			// A missing or unknown action also creates a new link.
			boolean add = !"update".equals(action);
			if( add) 
				symlink = new SymLink();
			else
				symlink = slist.getSymLink(symlinkId);
			
			if( !add && symlink == null ) {
				resp.sendText("Symlink not found", 500);
				return; // symlink not found.
			}
			
			String resourceId = param.get("server");
			// New links need a server; an update keeps the existing resource when none is given.
			if (add && resourceId == null) {
				resp.sendText("server not found:" + resourceId, 500);
				return; // server not found.
			}
			
			// The id is written even on update, where it equals the id used for the lookup.
			symlink.setId(symlinkId);
			
			if( resourceId != null)
				symlink.setResourceId(resourceId);
			
			String password = param.get("pwd");
			if (password != null)
				symlink.setPassword( password );
			
			// validFrom and validTo are epoch milliseconds, so 60000 is one minute after the
			// epoch; an unparsable value gets a 500 reply and nothing is saved.
			password = param.get("validFrom");
			if( password != null ) {
				try {
					Date value = new Date(Long.parseLong(password));
					symlink.setValidFrom(value);
				} catch( NumberFormatException ex ) {
					resp.sendText("Invalid validFrom value:" + password, 500);
					return; 
				}
			}
			
			password = param.get("validTo");
			if( password != null ) {
				try {
					Date value = new Date(Long.parseLong(password));
					symlink.setValidTo(value);
				} catch( NumberFormatException ex ) {
					resp.sendText("Invalid validTo value:" + password, 500);
					return; 
				}
			}				
			
			password = param.get("validTime");
			if( password != null ) {
				try {
					// validTime is handed over as text, and a NumberFormatException from the
					// setter gets a 500 reply.
					symlink.setValidTime(password);
				} catch( NumberFormatException ex ) {
					resp.sendText("Invalid validTime value:" + password, 500);
					return; 
				}
			}
			
			password = param.get("comment");
			if( password != null )
				symlink.setComment(password);
							
			password = param.get("parameters");
			if( password != null )
				symlink.setParameters(password);

			password = param.get("terminateAll");
			// Only "true", in any case, gives true; any other value clears the flag.
			if( password != null )
				symlink.setTerminateAll(Boolean.parseBoolean( password ));
			
			
			// An IOException is logged and leaves success false, so the reply is Failed.
			try {
				if (add)
					success = slist.add(symlink);
				else {
					success = slist.update(symlink);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		
		if( success)
			resp.sendText("OK", 200);
		else 
			resp.sendText("Failed", 500);
	}
}
