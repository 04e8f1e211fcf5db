package com.privitra.gateway.connection;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.gateway.connection.json.JsonUserList;
import com.privitra.gateway.connection.webfeed.RSServerList;
import com.privitra.gateway.connection.webfeed.RSUserList;
import com.privitra.gateway.plugin.ManagerInterface;

import java.util.logging.Logger;

/**
 * Data manager for users and servers.
 * Data comes from a webfeed if configured, else from plugins,
 * else from the default json files.
 * 
 */
public class UserDataManager {
	private static UserListInterface userList;
	private static ServerListInterface serverList;
	private static AbstractSymLinkList symlinkList;
	
	private final static Logger logger = Logger
			.getLogger(UserDataManager.class.getName());

	/**
	 * Initialization the user and server lists.
	 */
	public static void init() {
		ManagerInterface pluginManager = Config.getInstance().getPluginManager();
		UserListInterface implement = null;
		
		// first check if there are any webfeed configuration
		String webfeed = null;
		// A webfeed wins over plugins and the json files. On this path, and on the plugin path,
		// the symlink list is never set, so getSymLinkList returns null unless updateSymlinkList
		// has been called.
		if ((webfeed = Config.getInstance().getWebfeed()) != null){
			userList = new RSUserList(webfeed);
			serverList = new RSServerList();
			return;
		}

		//check all plugins
		if (pluginManager != null) {
			//check user plugin.
			if ((implement = pluginManager.getUsersPlugin()) != null) {
				userList = implement;
				//check server plugin.
				ServerListInterface serversPlugin;
				// When the plugin supplies no server list, serverList keeps whatever it held
				// before and may be null.
				if ((serversPlugin = pluginManager.getServersPlugin()) != null) {
					serverList = serversPlugin;
				}
				
				logger.info("Found and loaded plugin for users and servers");
				return;
			}
		}		
		
		//use default.
		userList = JsonUserList.initialize();
		serverList = JsonServerList.initialize();
		//default local symlinks.
		symlinkList = JsonSymLinkList.initialize();
	}

	/**
	 * Return user list instance.
	 * @return user list.
	 */
	public static UserListInterface getUserList(){
		return userList;
	}

	/**
	 * Return server list instance.
	 * @return server list.
	 */
	public static ServerListInterface getServerList(){
		return serverList;
	}

	/**
	 * Return symlinks list instance.
	 * @return sym links list.
	 */
	public static AbstractSymLinkList getSymLinkList(){
		return symlinkList;
	}

	/**
	 * Update server list object.
	 * @param list server list object.
	 */
	public static void updateServerList(ServerListInterface list) {
		// Replaces the list reference. Readers holding the old instance keep using it.
		UserDataManager.serverList = list;
	}

	/**
	 * Update user list object.
	 * @param list user list object.
	 */
	public static void updateUserList(JsonUserList list) {
		// Merges into the current user list rather than replacing it; this throws if init has not
		// run.
		userList.update(list);
	}
	
	/**
	 * Update symlinks list.
	 * @param list symlinks list object.
	 */
	public static void updateSymlinkList(AbstractSymLinkList list) {
		UserDataManager.symlinkList = list;
	}

}
