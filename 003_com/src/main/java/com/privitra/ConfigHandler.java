/*
 * Serves configuration requests over a WebSocket connection. processHandShake first authorizes the
 * caller from the handshake parameters. It then either answers a read or removal request at once,
 * or records type and action for a write. For writes, onText parses the following JSON message
 * with Gson into a gateway Config, Connection, User or SymLink, passes it to the matching list
 * from UserDataManager, and replies with a callback JSON. The fields type, action and callback
 * carry state from the handshake to that message, and onText resets them to null at its end unless
 * a branch returns early.
 */
package com.privitra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigHandler extends AbstractHandler{
	/**
	 * Message kind recorded by processHandShake for a pending write; it stays null when the
	 * handshake answered the request directly, and onText dispatches on it.
	 */
	private String type;
	private String action;
	/**
	 * Client-supplied id, echoed as the callback property of every reply.
	 */
	private String callback;
	/**
	 * Value of the __host handshake parameter; it is used only in log lines.
	 */
	private String host;

	/**
	 * True when the gwPwd parameter equals the configured password. On its own this does not grant
	 * access, because remote callers also need allowRemoteManage.
	 */
	private boolean authorized;
	
	private static Logger logger = Logger.getLogger(ConfigHandler.class.getName());
	
	/**
	 * Returns true only when the Base64 license parses and is not expired. Any exception while
	 * parsing prints its stack trace and counts as invalid.
	 */
	private static boolean isLicenseValid(String b64License){
		try {
			if(LicenseParser.parseBase64(b64License).isExpired())
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Handles the message that follows a write handshake, so type and action must already be set
	 * by processHandShake. The action post means add, and any other action means update.
	 */
	@Override
	public void onText(String message) throws Exception {
		
		Gson gson =new Gson();
		
		if("gateway".equals(type)){
			Config config = gson.fromJson(message,Config.class);
			Config old = Config.getInstance();
			String newB64 = config.getBase64LicenseFile();
			
			// A license is loaded only when the message carries one, it differs from the stored
			// one and it parses as unexpired. For example, resending the current license gives
			// false.
			boolean loadLicense = newB64 != null && !newB64.equals(old.getBase64LicenseFile()) && isLicenseValid(newB64);
			
			// When the license will not be loaded, the licenseFile entry is stripped from the
			// incoming config before it is merged.
			if(!loadLicense)
				config.remove("licenseFile");
			
			old.assign(config);
			
			// The license is loaded only after the file saves. On IOException the error reply
			// carries the callback, and the method returns without resetting type, action and
			// callback.
			try {
				old.saveToFile();
				
				if(loadLicense)
					LicenseManager.loadLicense(true);
				
				logger.info("Connections from " + host + " changed gateway.conf.");
				
			} catch (IOException e) {
				this.sendError(Information.ERROR_GENERAL, e.getMessage(), callback);
				logger.log(Level.SEVERE,e.getMessage(),e);
				return;
			}
			
			// A successful write replies with only the callback id and then closes the output.
			this.out.send("{\"callback\":\"" + callback + "\"}");	
			this.out.close(null, null);
			
		}else if("server".equals(type)){
			boolean isNew = action.equals("post");
			Connection connection = gson.fromJson(message, Connection.class);
			connection.processProtocols();
			
			
			ServerListInterface sl = UserDataManager.getServerList();
			// Writes need the concrete AbstractServerList; any other implementation gets a
			// not-supported error and a severe log entry.
			if(!(sl instanceof AbstractServerList)){
				this.sendError(Information.ERROR_GENERAL, "Operation is not supported type=" + this.type + " action=" + this.action);
				logger.severe("Operation is not supported");
				return;
			}
			
			boolean managed ;
			
			if(isNew)
				managed = ((AbstractServerList)sl).add(connection);
			else
				managed = ((AbstractServerList)sl).update(connection);
			
			// add or update returns false when saving fails, and the failure reply then carries
			// the callback id.
			if(managed){
				this.out.send("{\"callback\":\""+ this.callback + "\"}");
				this.out.close(null, null);
			}else{
				this.sendError(Information.ERROR_GENERAL, "Failed to save",callback);
			}
			
		}else if("user".equals(type)){
			
			boolean isNew = action.equals("post");
			
			User user = gson.fromJson(message, User.class);
			
			UserListInterface ul = UserDataManager.getUserList();
			
			// Same concrete-type check as the server branch, here for AbstractUserList.
			if(!(ul instanceof AbstractUserList)){
				this.sendError(Information.ERROR_GENERAL, "Operation is not supported type=" + this.type + " action=" + this.action);
				logger.severe("Operation is not supported");
				return;
			}
			
			boolean managed;
			
			if(isNew)
				managed = ((AbstractUserList)ul).add(user);
			else
				managed = ((AbstractUserList)ul).update(user);
			
			if(managed){
				this.out.send("{\"callback\":\""+ this.callback + "\"}");
				this.out.close(null, null);
			}else{
				this.sendError(Information.ERROR_GENERAL, "Failed to save",callback);
			}
		}else if("symlink".equals(type)){
			
			boolean isNew = action.equals("post");
			
			// Symlinks need a Gson with a Date adapter, which reads each Date field from a numeric
			// JSON value as epoch milliseconds; for example, 0 becomes the start of the epoch.
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
				public Date deserialize(final JsonElement json, final Type type,
						final JsonDeserializationContext context) throws JsonParseException {
					return new Date(json.getAsJsonPrimitive().getAsLong());
				}
			});

			gson = gsonBuilder.create();
			
			SymLink sl = gson.fromJson(message, SymLink.class);
			
			// getSymLinkList already returns AbstractSymLinkList, so no type check is needed here.
			AbstractSymLinkList list = UserDataManager.getSymLinkList();
			
			boolean managed;
			
			if(isNew)
				managed = list.add(sl);
			else
				managed = list.update(sl);
			
			if(managed){
				this.out.send("{\"callback\":\""+ this.callback + "\"}");
				this.out.close(null, null);
			}else{
				this.sendError(Information.ERROR_GENERAL, "Failed to save",callback);
			}
			
		}else{
			// An unknown or null type is only logged; no reply is sent.
			logger.severe("Invalid type for ConfigHandler:" + type);
		}
		
		
		
		// Clearing per-message state means a later message without a new handshake falls into the
		// invalid-type branch.
		callback = null;
		type = null;
		action = null;
	}

	/**
	 * Binary frames are ignored.
	 */
	@Override
	public void onBinaryReceived(byte[] data) {

		
	}

	/**
	 * Checks whether the given address is a loopback address or one of this machine's own names or addresses.
	 */
	private static boolean isLocalAddress(String host) {

		host = host.trim();

		// The IPv4 loopback address, and addresses starting with seven zero IPv6 groups such as
		// 0:0:0:0:0:0:0:1, count as local without any lookup.
		if (host.startsWith("0:0:0:0:0:0:0")
				|| "127.0.0.1".equals(host))
			return true;

		try {
			InetAddress localHost = InetAddress.getLocalHost();
			InetAddress[] temp;
			// Resolves every address bound to this machine's own host name; the input is then
			// compared to each one by name and by address.
			temp = InetAddress.getAllByName(localHost.getHostName());

			int i;
			for (i = 0; i < temp.length; i++) {
				if (host.equals(temp[i].getHostName().trim()))
					break;
				else {
					String hostName = temp[i].getHostAddress().trim();

					// Cuts the address at '/' or else at '%'; for example, fe80:0:0:0:0:0:0:1%eth0
					// becomes fe80:0:0:0:0:0:0:1, so scoped IPv6 addresses can match.
					int index = hostName.indexOf('/');
					if (index == -1)
						index = hostName.indexOf('%');

					if (index != -1)
						hostName = hostName.substring(0, index);

					// Ignoring case lets hex IPv6 digits match whether they are written in upper
					// or lower case.
					if (host.equalsIgnoreCase(hostName))
						break;
				}
			}

			// The loop leaves early only on a match, so an index below the array length means a
			// match was found.
			if (i < temp.length) {
				logger.info("Local ip" + host + " is accessing config.html, hostAddress:" + temp[i].getHostAddress());
				return true;
			}

		} catch (UnknownHostException e) {
			// A failed lookup is logged and falls through to false.
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return false;

	}
	
	/**
	 * Inserts the callback id as the first property of a JSON object by dropping the object's
	 * opening brace. For example, {"a":1} with id 7 gives {"callback":"7","a":1}. Null, or text
	 * shorter than three characters such as {}, gives {"callback":"7"}.
	 */
	private static String wrapCallback(String json,String id){
		String suffix = "\"}";	
		if(json!=null && json.length()>=3)
			suffix  = "\"," + json.substring(1);		
		return "{\"callback\":\"" + id + suffix;
	}
	
	/**
	 * Authorizes the caller, then dispatches on the type and action parameters. Reads reply and
	 * close here, and removals and setting changes act without replying. Writes only record type
	 * and action for onText.
	 */
	@Override
	public void processHandShake(String request,Map<String,String> params) throws Exception{

		this.host = params.get("__host");
		boolean allowRemoteManage = Config.getInstance().allowRemoteManage();
		logger.info("Connections from " + this.host + " is trying to change configuraiton. + allowRemoteManage:" + allowRemoteManage);
		
		String ip = params.get("__ip");
		String pwd = params.get("gwPwd");	
		String gwPwd = Config.getInstance().getPassword();
		// A missing gwPwd parameter never authorizes.
		this.authorized = pwd!=null && pwd.equals(gwPwd);		
		
		// Local callers pass without a password; remote callers need both the right password and
		// allowRemoteManage.
		boolean authed = isLocalAddress(ip) || (this.authorized && allowRemoteManage);
		
		this.callback = params.get("callback");
		
		if(!authed){
			// With a gateway password configured the refusal is an auth error; without one it is a
			// local-host-only error.
			int dtype = gwPwd!=null?Information.ERROR_AUTH:Information.ERROR_LOCAL_HOST_ONLY;			
			this.sendError(dtype,null,callback);			
			logger.warning("Aeccesing config.html refused, from:" + ip);
			return;
		}
		
		String tp = params.get("type");
		String action = params.get("action");			
		
		if("gateway".equals(tp)){
			if("get".equals(action)){
				out.send(Config.getInstance().toJson(callback));
				out.close(null, null);
				return;
			}else if("put".equals(action)){
				this.type = "gateway";
				this.action = "put";
				return;
			}else
				logger.severe("Invalid action:" + action);
			
		}else if("servers".equals(tp)){
			if("get".equals(action)){
				String data;
				ServerListInterface sl = UserDataManager.getServerList();
				// A non-concrete server list yields {}, which wrapCallback turns into a reply
				// holding only the callback.
				if(!(sl instanceof AbstractServerList))
					data = "{}";
				else
					data = ((AbstractServerList)sl).toJsonTable(null);				
				data = wrapCallback(data,this.callback);
				out.send(data);
				out.close(null, null);
				return;
			}else if("remove".equals(action)){
				String id = params.get("id");
				// A removal without an id does nothing. Removals send no reply either way.
				if(id==null)
					return;
				ServerListInterface sl = UserDataManager.getServerList();
				if(sl instanceof AbstractServerList)
					((AbstractServerList)sl).delete(id);
				return;
			}
		}else if("server".equals(tp)){
			// A get returns one server as Gson JSON. Any other action, including post, is deferred
			// to onText.
			if("get".equals(action)){
				String id = params.get("id");
				Connection c = UserDataManager.getServerList().getConnectionById(id);
				Gson gson = new Gson();
				String json = gson.toJson(c,Connection.class);
				json = wrapCallback(json,this.callback);
				out.send(json);
				out.close(null, null);
				return;
			}else{
				this.type = tp;
				this.action = action;
				return;
			}
		}else if("servers_h".equals(tp)){		
			// Changes the server list's display settings and persists them without sending a
			// reply. display becomes true only for the strings true or on.
			String type = params.get("sType");
			String display = params.get("display");
			ServerListInterface sl = UserDataManager.getServerList();
			if(sl instanceof AbstractServerList){
				((AbstractServerList)sl).type = type;
				((AbstractServerList)sl).display = display != null && (display.equals("true") || display.equals("on"));
				((AbstractServerList)sl).persistent();	
				return;
			}
		}else if("users".equals(tp)){
			if("get".equals(action)){
				String data;
				UserListInterface sl = UserDataManager.getUserList();
				if(!(sl instanceof AbstractUserList))
					data = "{}";
				else
					data = ((AbstractUserList)sl).toJsonTable();				
				data = wrapCallback(data,this.callback);
				out.send(data);
				out.close(null, null);
				return;
			}else if("remove".equals(action)){
				// Users are removed by the name parameter, not by id.
				String id = params.get("name");
				if(id==null)
					return;
				UserListInterface sl = UserDataManager.getUserList();
				if(sl instanceof AbstractUserList)
					((AbstractUserList)sl).delete(id);
				return;
			}else if("import".equals(action)){
				String userName = params.get("user");				
				String userPwd = params.get("pwd");
				String domain = params.get("domain");
				String server = params.get("server");
				String ou = params.get("ou");
				
				UserListInterface sl = UserDataManager.getUserList();
				
				Message msg = null;
				
				if(sl instanceof AbstractUserList){
					AbstractUserList aSl = (AbstractUserList)sl;					
					try{
						aSl.importADUser(userName, userPwd, domain, server,ou, null, null);
						aSl.persistent();
					}catch(Exception e){
						msg = new Message(2,Information.ERROR_GENERAL,e.getMessage());
						out.send(wrapCallback(msg.toJSON(),this.callback));
						out.close(null, null);
						return;
					}
				}
				 
				 out.send(wrapCallback("{}",this.callback));
				 out.close(null, null);
				 return;
			}
				
		}else if("user".equals(tp)){
			if("get".equals(action)){
				String id = params.get("id");
				UserListInterface c = UserDataManager.getUserList();
				// The id parameter is used as the user name for the lookup.
				User u = c.getUserByName(id);
				Gson gson = new Gson();
				String json = gson.toJson(u,User.class);
				json = wrapCallback(json,this.callback);
				out.send(json);
				out.close(null, null);
				return;
			}else{
				this.type = tp;
				this.action = action;
				return;
			}
			
		}else if("symlinks".equals(tp)){
			if("get".equals(action)){
				
				AbstractSymLinkList list = UserDataManager.getSymLinkList();					
		
				String json = wrapCallback(list.toJsonTable(),this.callback);
				
				out.send(json);
				out.close(null, null);
				return;
			}else if("remove".equals(action)){
				String id = params.get("id");
				if(id==null)
					return;
				AbstractSymLinkList sl = UserDataManager.getSymLinkList();
				sl.delete(id);
				return;
			}
		}else if("symlink".equals(tp)){
			if("get".equals(action)){
				String id = params.get("id");
				AbstractSymLinkList c = UserDataManager.getSymLinkList();
				SymLink sl = c.getSymLink(id);
				Gson gson = new Gson();
				String json = gson.toJson(sl,SymLink.class);
				json = wrapCallback(json,this.callback);
				out.send(json);
				out.close(null, null);
				return;
			}else{
				this.type = tp;
				this.action = action;
				return;
			}
		}else if("sessions".equals(tp)){
			if("get".equals(action)){
				String json = wrapCallback(ClientManager.getInstance().toJsonTable(),this.callback);
				out.send(json);
				out.close(null, null);
				return;
			}else if("remove".equals(action)){
				String sId = params.get("id");
				if(sId==null)
					return;
				ClientManager.getInstance().terminateSession(sId);
				return;
			}else if("notify".equals(action)){
				String msg = params.get("msg");
				String sendTo = params.get("sendTo");		
				String[] destinations = null;
				
				// A missing or empty sendTo leaves destinations null. Otherwise the value is split
				// on commas; for example, a,b gives two entries.
				if(sendTo!=null && sendTo.length()>0)
					destinations = sendTo.split(",");
				
				ClientManager.getInstance().notify(msg,destinations);
				return;
			}
		}
	}
}
