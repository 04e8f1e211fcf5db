/*
 * Serves the gateway's configuration websocket: processHandShake authorises each connection, then
 * the query's type and action choose the work. Reads of the gateway config, servers, users,
 * symlinks, sessions and groups are answered at once as JSON, with the caller's callback spliced
 * in by addCallback, and the output is closed. Removes, notifies and server-header changes act at
 * once and send no reply. Writes only record type and method in fields; the next onText parses
 * that frame's JSON into the matching object, adds it on "post" or updates it otherwise, replies
 * and clears those fields.
 */
package com.privitra.websocket.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.privitra.DataStore;
import com.privitra.JsonOptions;
import com.privitra.LicenseManager;
import com.privitra.LicenseParser;
import com.privitra.license.License;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerGroup;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserGroup;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigHandler extends AbstractHandler {
	/**
	 * Values accepted in the "type" query parameter: plural names address a whole collection,
	 * singular ones a single record or a staged write, and "servers_h" changes the server list's
	 * type and display settings.
	 */
	private static final String TYPE_GATEWAY = "gateway";
	private static final String TYPE_USER = "user";
	private static final String TYPE_SERVER = "server";
	private static final String TYPE_USER_LIST = "users";
	private static final String TYPE_SERVER_LIST = "servers";
	private static final String TYPE_SERVER_HEADER = "servers_h";
	private static final String TYPE_SYMLINK = "symlink";
	private static final String TYPE_SYMLINK_LIST = "symlinks";
	private static final String TYPE_SESSION = "session";
	private static final String TYPE_SESSION_LIST = "sessions";
	private static final String TYPE_USER_GROUP = "userGroup";
	private static final String TYPE_USER_GROUP_LIST = "userGroups";
	private static final String TYPE_SERVER_GROUP = "serverGroup";
	private static final String TYPE_SERVER_GROUP_LIST = "serverGroups";

	/**
	 * Values of the "action" query parameter; in onText "post" means add, and any other staged
	 * action, such as "put", means update.
	 */
	private static final String ACTION_GET = "get";
	private static final String ACTION_PUT = "put";
	private static final String ACTION_POST = "post";
	private static final String ACTION_REMOVE = "remove";
	private static final String ACTION_IMPORT = "import";
	private static final String ACTION_NOTIFY = "notify";

	/**
	 * Set by processHandShake only for write requests and read by onText. Both are reset to null
	 * when onText reaches its end, so a frame that does not follow a write handshake falls into
	 * the invalid-type branch.
	 */
	private String type;
	private String method;
	/**
	 * Client-chosen token echoed in each JSON reply so the caller can match the reply to its
	 * request.
	 */
	private String callback;
	/**
	 * Value of the "__host" handshake parameter, used in log lines.
	 */
	private String client;
	/**
	 * True only when the "gwPwd" parameter equals the configured gateway password; a missing
	 * parameter is never authorised.
	 */
	private boolean authorised;

	private static final String OP_NOT_SUPPORT = "Operation is not supported";

	private static Logger logger = Logger.getLogger(ConfigHandler.class.getName());

	/**
	 * Returns true only when the string parses as a license that is not expired; a parse failure
	 * or any other exception is printed and yields false.
	 */
	private boolean verifyBase64License(String base64String) {
		try {
			License licenseParser = LicenseParser.parseBase64(base64String);

			return !licenseParser.isExpired();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onText(String message) throws Exception {
		// Built for each message so that Path fields are read through PathTypeAdapter; the
		// handshake's single-server read uses the same settings.
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter()).disableHtmlEscaping()
				.create();
		// Gateway put: the frame holds a Config that is merged into the singleton and saved.
		if (TYPE_GATEWAY.equals(this.type)) {
			Config config = gson.fromJson(message, Config.class);
			Config theConfig = Config.getInstance();

			boolean licenseChanged = false;
			boolean restart;
			String base64LicenseFile = config.getBase64LicenseFile();

			// The incoming license is kept only when it is present, differs from the current one
			// and verifies as parseable and unexpired. In every other case the "licenseFile" key
			// is removed from the incoming config before the merge, and licenseChanged stays
			// false.
			if (base64LicenseFile == null || base64LicenseFile.equals(theConfig.getBase64LicenseFile())
					|| !verifyBase64License(base64LicenseFile))
				config.remove("licenseFile");
			else
				licenseChanged = true;

			// The boolean from assign is returned to the client as the "restart" flag.
			restart = theConfig.assign(config);

			// The license is reloaded only after a successful save. An IOException sends an error
			// with the callback and returns before the restart reply is sent.
			try {
				theConfig.saveToFile();
				if (licenseChanged)
					LicenseManager.loadLicense(true);

				logger.info("Connections from " + client + " changed gateway.conf.");
			}
			catch (IOException e) {
				sendError(Information.ERROR_GENERAL, e.getMessage(), callback);
				logger.log(Level.SEVERE, e.getMessage(), e);
				return;
			}

			// Example: callback "c7" with restart true gives {"callback":"c7","restart":true},
			// after which the output is closed.
			out.send("{\"callback\":\"" + callback + "\",\"restart\":" + restart + "}");
			out.close(null, null);
		}
		else if (TYPE_SERVER.equals(this.type)) {
			// Any method other than "post", for example "put", updates an existing entry instead
			// of adding one.
			boolean isAdd = method.equals(ACTION_POST);
			Connection connection = gson.fromJson(message, Connection.class);
			// Runs on the parsed connection before it is stored.
			connection.processProtocols();

			ServerListInterface li = UserDataManager.getServerList();
			// Only AbstractServerList supports add and update here; any other server list gets an
			// unsupported-operation error that names the type and action.
			if (!(li instanceof AbstractServerList)) {
				sendError(Information.ERROR_GENERAL, OP_NOT_SUPPORT + " type=" + type + " action=" + method);
				logger.severe(OP_NOT_SUPPORT);
				return;
			}

			AbstractServerList serverList = (AbstractServerList) li;

			boolean result = isAdd ? serverList.add(connection) : serverList.update(connection);

			// On success the reply carries only the callback, for example {"callback":"c7"}; on
			// failure a general error is sent with the callback.
			if (result) {
				out.send("{\"callback\":\"" + callback + "\"}");
				out.close(null, null);
			}
			else
				sendError(Information.ERROR_GENERAL, "Failed to save", callback);
		}
		else if (TYPE_USER.equals(this.type)) {
			// Same post-or-update split as the server branch, applied to the user list, which must
			// be an AbstractUserList.
			boolean isAdd = this.method.equals(ACTION_POST);
			User user = gson.fromJson(message, User.class);

			UserListInterface li = UserDataManager.getUserList();

			if (!(li instanceof AbstractUserList)) {
				sendError(Information.ERROR_GENERAL, OP_NOT_SUPPORT + " type=" + type + " action=" + method);
				logger.severe(OP_NOT_SUPPORT);
				return;
			}

			AbstractUserList userList = (AbstractUserList) li;

			boolean result = isAdd ? userList.add(user) : userList.update(user);
			if (result) {
				out.send("{\"callback\":\"" + callback + "\"}");
				out.close(null, null);
			}
			else
				sendError(Information.ERROR_GENERAL, "Failed to save", callback);
		}
		else if (TYPE_SYMLINK.equals(this.type)) {
			boolean isAdd = this.method.equals(ACTION_POST);
			// A separate builder is needed because SymLink requires a Date deserializer in
			// addition to the Path adapter.
			GsonBuilder builder = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
					.disableHtmlEscaping();
			// dates arrive as epoch milliseconds
			builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
				@Override
				public final Date deserialize(JsonElement dateJson, Type typeOfT, JsonDeserializationContext context)
						throws JsonParseException {
					// A value of 1000 becomes one second after the epoch; a value that is not a
					// JSON primitive makes Gson throw.
					return new Date(dateJson.getAsJsonPrimitive().getAsLong());
				}
			});

			SymLink symLink = builder.create().fromJson(message, SymLink.class);

			AbstractSymLinkList symLinkList = UserDataManager.getSymLinkList();
			boolean result = isAdd ? symLinkList.add(symLink) : symLinkList.update(symLink);
			if (result) {
				out.send("{\"callback\":\"" + callback + "\"}");
				out.close(null, null);
			}
			else
				sendError(Information.ERROR_GENERAL, "Failed to save", callback);
		}
		else if (TYPE_USER_GROUP.equals(this.type)) {
			boolean isAdd = this.method.equals(ACTION_POST);
			UserGroup userGroup = gson.fromJson(message, UserGroup.class);

			DataStore userGroupStore = UserDataManager.getUserGroupStore();
			// A missing user group store is loaded on demand before the write. The list read and
			// remove instead treat a null store as empty or as nothing to do.
			if (userGroupStore == null) {
				userGroupStore = UserDataManager.loadUserGroupList(true);
			}

			boolean result = isAdd ? userGroupStore.add(userGroup) : userGroupStore.update(userGroup);
			if (result) {
				out.send("{\"callback\":\"" + callback + "\"}");
				out.close(null, null);
			}
			else
				sendError(Information.ERROR_GENERAL, "Failed to save", callback);
		}
		else if (TYPE_SERVER_GROUP.equals(this.type)) {
			boolean isAdd = this.method.equals(ACTION_POST);
			ServerGroup serverGroup = gson.fromJson(message, ServerGroup.class);

			DataStore serverGroupStore = UserDataManager.getServerGroupStore();
			// Same on-demand load, here for the server group store.
			if (serverGroupStore == null) {
				serverGroupStore = UserDataManager.loadServerGroupList(true);
			}

			boolean result = isAdd ? serverGroupStore.add(serverGroup) : serverGroupStore.update(serverGroup);
			if (result) {
				out.send("{\"callback\":\"" + callback + "\"}");
				out.close(null, null);
			}
			else
				sendError(Information.ERROR_GENERAL, "Failed to save", callback);
		}
		else
			logger.severe("Invalid type for ConfigHandler:" + this.type);

		// Clearing the staged request makes each write handshake good for one frame.
		callback = null;
		this.type = null;
		this.method = null;
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}

	private static final String formatIp(String ip) {
		int index;
		if ((index = ip.indexOf('/')) == -1)
			index = ip.indexOf('%');

		return index != -1 ? ip.substring(0, index) : ip;
	}

	/**
	 * Splices the callback in as the first member of a JSON object by dropping the opening brace:
	 * {"a":1} with callback x gives {"callback":"x","a":1}. A null input, or one shorter than
	 * three characters such as "{}", yields just {"callback":"x"} with no trailing comma.
	 */
	public static String addCallback(String json, String callback) {
		String rightSide = (json == null || json.length() < 3) ? "\"}" : "\"," + json.substring(1);

		return "{\"callback\":\"" + callback + rightSide;
	}

	@Override
	public void processHandShake(String requestUri, Map<String, String> params) throws Exception {
		this.client = params.get("__host");

		Config config = Config.getInstance();
		boolean allowRemoteManage = config.allowRemoteManage();

		logger.info(
				"Connections from " + this.client + " is trying to change configuraiton. + allowRemoteManage:" + allowRemoteManage);

		String srcIp = params.get("__src_ip");

		String authKey = params.get("gwPwd");
		String gatewayPwd = Config.getInstance().getPassword();

		this.authorised = authKey != null && authKey.equals(gatewayPwd);

		// Local trust needs both a local source address and the trust-local setting.
		boolean localTrusted = AbstractGetHandler.isFromLocal(srcIp) && Config.getInstance().isTrustLocal();

		// && binds tighter than ||, so a correct password counts only when remote management is
		// allowed, while a trusted local caller passes without one. Example: right password,
		// remote management off and a remote source gives false.
		boolean allow = this.authorised && allowRemoteManage || localTrusted;

		// An allowed caller must also pass the gateway's TCP connection check under the "CONFIG"
		// label.
		if (allow)
			allow = UserDataManager.allowTcpConnection("CONFIG", srcIp, 0, false);

		if (!allow) {
			// The error code depends on whether a gateway password is configured: an
			// authentication error if one is set, otherwise a local-host-only error.
			sendError(gatewayPwd != null ? Information.ERROR_AUTH : Information.ERROR_LOCAL_HOST_ONLY, null, this.callback);
			logger.warning("Aeccesing config.html refused, from:" + srcIp);
			return;
		}

		// Request parameters are read only after authorisation succeeds.
		this.callback = params.get("callback");
		String typeValue = params.get("type");
		String action = params.get("action");

		if (TYPE_GATEWAY.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				// Config builds its own reply including the callback, so addCallback is not
				// applied here.
				out.send(Config.getInstance().toJson(this.callback));
				out.close(null, null);
			}
			else if (ACTION_PUT.equals(action)) {
				this.type = TYPE_GATEWAY;
				this.method = ACTION_PUT;
			}
			else
				logger.severe("Invalid action:" + action);
		}
		else if (TYPE_SERVER_LIST.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				String json;
				ServerListInterface listInterface = UserDataManager.getServerList();
				if (listInterface instanceof AbstractServerList) {
					json = ((AbstractServerList) listInterface).toJsonTable(null);
				}
				else
					json = "{}";

				json = addCallback(json, callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				// Removal needs an "id". Without one, or when the list is not an
				// AbstractServerList, nothing happens and no reply is sent.
				String targetId = params.get("id");
				if (targetId == null)
					return;

				ServerListInterface listInterface = UserDataManager.getServerList();
				if (listInterface instanceof AbstractServerList)
					((AbstractServerList) listInterface).delete(targetId);
			}
		}
		else if (TYPE_SERVER.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				// Looks the connection up by the "id" parameter and serialises it with the same
				// Path-aware settings that onText uses to parse servers.
				Connection connection = UserDataManager.getServerList().getConnectionById(params.get("id"));

				Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
						.disableHtmlEscaping().create();

				String json = gson.toJson(connection, Connection.class);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else {
				// Any action other than get is staged for onText; the action string is kept as
				// given and decides add versus update there.
				this.type = TYPE_SERVER;
				this.method = action;
			}
		}
		else if (TYPE_SERVER_HEADER.equals(typeValue)) {
			// This local type shadows the field and holds the "sType" parameter.
			String type = params.get("sType");
			String display = params.get("display");

			ServerListInterface li = UserDataManager.getServerList();
			if (li instanceof AbstractServerList) {
				AbstractServerList serverList = (AbstractServerList) li;
				serverList.type = type;
				// Only "true" or "on" (the value an HTML checkbox sends) turn display on; a
				// missing or other value turns it off.
				serverList.display = display != null && (display.equals("true") || display.equals("on"));
				// Saved immediately; this type sends no reply.
				serverList.persistent();
			}
		}
		else if (TYPE_USER_LIST.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				String json = null;

				UserListInterface listInterface = UserDataManager.getUserList();

				if (listInterface instanceof AbstractUserList) {
					json = ((AbstractUserList) listInterface).toJsonTable();
				}
				else
					json = "{}";

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				// User removal is keyed by the "name" parameter, not "id".
				String targetId = params.get("name");
				if (targetId == null)
					return;

				UserListInterface listInterface = UserDataManager.getUserList();
				if (listInterface instanceof AbstractUserList)
					((AbstractUserList) listInterface).delete(targetId);
			}
			else if (ACTION_IMPORT.equals(action)) {
				// The query keys feed importADUser's arguments in this order: user, pwd, domain,
				// server, ou, servers, secProtocol.
				String userName = params.get("user");
				String password = params.get("pwd");
				String domains = params.get("domain");
				String domain = params.get("server");
				String ou = params.get("ou");
				String users = params.get("servers");
				String dbType = params.get("secProtocol");

				UserListInterface listInterface = UserDataManager.getUserList();
				if (listInterface instanceof AbstractUserList) {
					AbstractUserList abstractUserList = (AbstractUserList) listInterface;
					// Import and save run together. An exception from either is sent back as an
					// error Message carrying the callback, and the output is closed.
					try {
						abstractUserList.importADUser(userName, password, domains, domain, ou, users, dbType);
						abstractUserList.persistent();
					}
					catch (Exception e) {
						Message msg = new Message(Message.TYPE_ERROR, Information.ERROR_GENERAL, e.getMessage());
						out.send(addCallback(msg.toJSON(), this.callback));
						out.close(null, null);
						return;
					}
				}

				// A successful import, or a user list that is not an AbstractUserList, gets the
				// reply {"callback":"..."}.
				out.send(addCallback("{}", this.callback));
				out.close(null, null);
			}
		}
		else if (TYPE_USER.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				// The "id" parameter is used as the user name; no Path adapter is registered for
				// this serialisation.
				User user = UserDataManager.getUserList().getUserByName(params.get("id"));

				Gson gson = new GsonBuilder().disableHtmlEscaping().create();

				String json = gson.toJson(user, User.class);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else {
				this.type = TYPE_USER;
				this.method = action;
			}
		}
		else if (TYPE_SYMLINK_LIST.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				String json = null;

				AbstractSymLinkList listInterface = UserDataManager.getSymLinkList();

				json = listInterface.toJsonTable();

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				String targetId = params.get("id");
				if (targetId == null)
					return;

				UserDataManager.getSymLinkList().delete(targetId);
			}
		}
		else if (TYPE_SYMLINK.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				SymLink symLink = UserDataManager.getSymLinkList().getSymLink(params.get("id"));

				Gson gson = new GsonBuilder().disableHtmlEscaping().create();

				String json = gson.toJson(symLink, SymLink.class);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else {
				this.type = TYPE_SYMLINK;
				this.method = action;
			}
		}
		else if (TYPE_SESSION_LIST.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				String json = ClientManager.getInstance().toJsonTable();

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				// Terminating a session by "id" sends no reply.
				String targetId = params.get("id");
				if (targetId == null)
					return;

				ClientManager.getInstance().terminateSession(targetId);
			}
			else if (ACTION_NOTIFY.equals(action)) {
				String msg = params.get("msg");
				String sendTo = params.get("sendTo");
				String[] uids = null;

				// A list such as "u1,u2" becomes two ids; an absent or empty sendTo passes null
				// uids to notify.
				if (sendTo != null && sendTo.length() > 0)
					uids = sendTo.split(",");

				ClientManager.getInstance().notify(msg, uids);
			}
		}
		else if (TYPE_USER_GROUP_LIST.equals(typeValue)) {
			// A null group store reads as "{}" and turns removal into a no-op.
			DataStore ds = UserDataManager.getUserGroupStore();

			if (ACTION_GET.equals(action)) {
				String json;

				if (ds == null)
					json = "{}";
				else
					json = ds.toJsonTable(JsonOptions.options);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				String targetId = params.get("name");
				if (targetId == null || ds == null)
					return;

				ds.delete(targetId);
			}
		}
		else if (TYPE_USER_GROUP.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				// getUserGroupList is null-checked before the lookup by "id", so a missing list
				// gives a null group.
				UserGroup userGroup = UserDataManager.getUserGroupList() == null ? null
						: UserDataManager.getUserGroupList().getUserGroupByName(params.get("id"));

				Gson gson = new GsonBuilder().disableHtmlEscaping().create();

				String json = gson.toJson(userGroup, UserGroup.class);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else {
				this.type = TYPE_USER_GROUP;
				this.method = action;
			}
		}
		else if (TYPE_SERVER_GROUP_LIST.equals(typeValue)) {
			DataStore ds = UserDataManager.getServerGroupStore();

			if (ACTION_GET.equals(action)) {
				String json;

				if (ds == null)
					json = "{}";
				else
					json = ds.toJsonTable(JsonOptions.options);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else if (ACTION_REMOVE.equals(action)) {
				String targetId = params.get("name");
				if (targetId == null || ds == null)
					return;

				ds.delete(targetId);
			}
		}
		else if (TYPE_SERVER_GROUP.equals(typeValue)) {
			if (ACTION_GET.equals(action)) {
				DataStore serverGroupStore = UserDataManager.getServerGroupStore();
				// Server groups are fetched from the store by the "name" parameter, while the user
				// group read above uses "id".
				ServerGroup serverGroup = serverGroupStore == null ? null
						: (ServerGroup) serverGroupStore.getByName(params.get("name"));

				Gson gson = new GsonBuilder().disableHtmlEscaping().create();

				String json = gson.toJson(serverGroup, ServerGroup.class);

				json = addCallback(json, this.callback);

				out.send(json);
				out.close(null, null);
			}
			else {
				this.type = TYPE_SERVER_GROUP;
				this.method = action;
			}
		}
	}
}
