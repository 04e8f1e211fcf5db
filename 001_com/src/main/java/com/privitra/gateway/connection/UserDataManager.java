/*
 * Static, process-wide registry of the user list, server list, symlink list, zone IP rules and
 * user/server group lists, shared by callers such as User. init must run before the getters return
 * anything. init picks one source in this order: a webfeed, then a plugin, then JSON files. Only
 * the JSON path loads symlinks, IP rules and groups; otherwise those stay null, so group-based
 * access finds nothing and allowTcpConnection falls back to its flag. The update methods swap in a
 * new instance and then empty the old one's contents.
 */
package com.privitra.gateway.connection;

import com.privitra.DataStore;
import com.privitra.HtmlToRtf;
import com.privitra.Identifiable;
import com.privitra.StorageException;
import com.privitra.TempFileCleaner;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.gateway.connection.json.JsonUserList;
import com.privitra.gateway.connection.json.JsonZoneIPRules;
import com.privitra.gateway.connection.webfeed.RSServerList;
import com.privitra.gateway.connection.webfeed.RSUserList;
import com.privitra.gateway.plugin.ManagerInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

public class UserDataManager {

	private static UserListInterface userList;
	private static ServerListInterface serverList;
	private static AbstractSymLinkList symlinkList;
	private static ZoneIPRule sectionRuleList;
	private static UserGroupList userGroupList;
	private static ServerGroupList serverGroupList;
	private static DataStore<Identifiable> serverGroupStore;
	private static DataStore<Identifiable> userGroupStore;
	private static final Logger logger = Logger.getLogger(UserDataManager.class.getName());

	public static void init() throws StorageException, IOException {
		Config cfg = Config.getInstance();

		ManagerInterface pm = cfg.getPluginManager();
		String webfeed = Config.getInstance().getWebfeed();
		// A configured webfeed wins and returns early, skipping symlinks, IP rules and group
		// files.
		if (webfeed != null) {
			userList = new RSUserList(webfeed);
			serverList = new RSServerList();
			return;
		}
		// The plugin path applies only when the plugin supplies users. Its server list replaces
		// the current one only if the plugin returns one; otherwise the existing value, null on
		// first init, remains.
		if (pm != null) {
			UserListInterface userList = pm.getUsersPlugin();
			if (userList != null) {
				UserDataManager.userList = userList;

				ServerListInterface servList = pm.getServersPlugin();
				if (servList != null) {
					UserDataManager.serverList = servList;
				}
				logger.info("Found and loaded plugin for users and servers");
				return;
			}
		}
		userList = JsonUserList.initialize();
		serverList = JsonServerList.initialize();
		// The usage update task is created only for a server list that loaded.
		if (serverList != null)
			serverList.createUsageUpdateTask();
		symlinkList = JsonSymLinkList.initialize();
		sectionRuleList = JsonZoneIPRules.initialize();

		// Passing false makes the group files optional: a missing file leaves the list null
		// instead of creating it.
		loadUserGroupList(false);
		loadServerGroupList(false);
	}

	/**
	 * When the file is missing and create is false, both the store and the list become null.
	 * Otherwise the store is opened in the file's directory under its file name, with a scheduled
	 * temp-file cleanup task, and the list is read back from it.
	 */
	public static DataStore<Identifiable> loadServerGroupList(boolean create) throws StorageException, IOException {
		Path path = HtmlToRtf.resolvePath(Config.getInstance().getServerGroupFile());
		if (!Files.exists(path) && !create) {
			serverGroupStore = null;
			serverGroupList = null;
		} else {
			serverGroupStore = ServerGroupList.initStorage(path.getParent(), path.getFileName().toString(),
					TempFileCleaner.scheduleCleanup());
			serverGroupList = (ServerGroupList) serverGroupStore.getData();

		}
		return serverGroupStore;
	}

	public static DataStore<Identifiable> loadUserGroupList(boolean create) throws StorageException, IOException {
		Path path = HtmlToRtf.resolvePath(Config.getInstance().getUserGroupFile());
		if (!Files.exists(path) && !create) {
			userGroupStore = null;
			userGroupList = null;
		} else {
			userGroupStore = UserGroupList.initStorage(path.getParent(), path.getFileName().toString(),
					TempFileCleaner.scheduleCleanup());
			userGroupList = (UserGroupList) userGroupStore.getData();
		}

		return userGroupStore;
	}

	public static UserListInterface getUserList() {
		return userList;
	}

	public static ServerListInterface getServerList() {
		return serverList;
	}

	public static AbstractSymLinkList getSymLinkList() {
		return symlinkList;
	}

	public static UserGroupList getUserGroupList() {
		return userGroupList;
	}

	public static DataStore<Identifiable> getUserGroupStore() {
		return userGroupStore;
	}

	public static ServerGroupList getServerGroupList() {
		return serverGroupList;
	}

	public static DataStore<Identifiable> getServerGroupStore() {
		return serverGroupStore;
	}

	/**
	 * The old list's connections are cleared only after the swap, and only for an
	 * AbstractServerList.
	 */
	public static void updateServerList(ServerListInterface serverList) {
		ServerListInterface old = UserDataManager.serverList;
		UserDataManager.serverList = serverList;
		if (old instanceof AbstractServerList) {
			((AbstractServerList) old).connections = null;
		}
	}

	/**
	 * Merges into the existing list instead of replacing it, so init must have set userList first.
	 */
	public static void updateUserList(UserListInterface uli) {
		userList.update(uli);
	}

	/**
	 * Requires that a previous symlink list exists, because its symlinks are cleared after the
	 * swap.
	 */
	public static void updateSymlinkList(AbstractSymLinkList symlinkList) {
		AbstractSymLinkList old = UserDataManager.symlinkList;
		UserDataManager.symlinkList = symlinkList;
		old.symlinks = null;
	}

	public static void updateIPRules(ZoneIPRule rulelist) {
		ZoneIPRule old = UserDataManager.sectionRuleList;
		UserDataManager.sectionRuleList = rulelist;
		if (old != null)
			old.zoneRules.clear();
	}

	/**
	 * With no rules loaded, the result is the inverse of noRuleNoAccess; otherwise the zone rules
	 * decide on the client and server addresses.
	 */
	public static boolean allowTcpConnection(String clientIP, String serverIP, int serverPort,
			boolean noRuleNoAccess) {
		if (sectionRuleList == null) {
			if (noRuleNoAccess)
				return false;
			else
				return true;
		}
		return sectionRuleList.allowIP(clientIP, serverIP, noRuleNoAccess);

	}

}
