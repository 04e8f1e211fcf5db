/*
 * Backs user logins with a web feed. A login opens the feed with the given credentials, and the
 * IDs of the returned connections become the user's server list. Logged-in users are kept in
 * memory and looked up by name. When the webfeed cache setting is on, a known user with servers
 * and a matching password is returned without contacting the feed. The feed's connections are also
 * added to the shared server list from UserDataManager, which is cast to RSServerList.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RSUserList implements UserListInterface{
	private ArrayList<User> users = new ArrayList<User>();
	private String url;
	private static final Logger logger = Logger.getLogger(RSUserList.class.getName());
	public RSUserList(String feedUrl) {
		this.url = feedUrl;
	}

	public User getUserByName(String username, String password) {
		User user = this.getUserByName(username);
		// The feed must be asked for unknown users and for users with no servers; for example, a
		// user whose last login returned zero connections always goes back to the feed.
		boolean isNeedValidate = (user == null || user.servers==null || user.servers.length <= 0);
		if(user == null) user = new User();
		if(!isNeedValidate && user.password.equals(password)){
			if(Config.getInstance().isWebfeedCache()){
				updateServers(user);
				return user;
			}else{
				user.servers = null; //always validate with webfeed.
			}
		}
		Connections feed;
		Connection[] servers;
		String cookie;
		try {
			// Rejected credentials or an unreachable feed arrive as exceptions, and this method
			// then returns null.
			feed = RSWebFeed.open(this.url, username, password, null);
			user.lastUpdated = feed.getLastUpdated();
			servers = feed.getAll();
			cookie = feed.getCookie();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
		try{
			user.isDomainUser = true;
			user.name = username;
			user.password = password;
			user.cookie = cookie;
			// A returning user is the same object found by name, so it is not listed twice.
			if(!this.users.contains(user)){
				this.users.add(user);
			}
			((RSServerList) UserDataManager.getServerList()).addServers(servers);
			updateUserServer(user, servers);
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
		return user;
	}

	/**
	 * Stores only the connection IDs, in feed order, as the user's servers.
	 */
	private void updateUserServer(User user, Connection[] servers){
		String[] serverIds = new String[servers.length];
		for(int i = 0,len=serverIds.length; i< len; i++){
			serverIds[i] = servers[i].id;
		}
		user.servers = serverIds;
	}
	private void updateServers(User user){
	}
	
	public boolean hasUsers() {
		return true;
	}

	public User getUserByName(String username) {
		if (users == null)
			return null;
		for (User user : users) {
			if (user.name.equals(username))
				return user;
		}
		return null;
	}

	public void update(UserListInterface userlist) {//do nothing
		
	}

	public void onLogin(User user) {//do nothing
		
	}
}
