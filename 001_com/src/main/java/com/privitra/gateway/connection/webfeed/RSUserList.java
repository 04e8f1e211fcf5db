/*
 * A user list backed by an RD Web feed. A user is created on first login by opening the feed with
 * their credentials, kept in memory and given the IDs of the published connections, which are also
 * added to the shared RSServerList. ServerUpdate is a daemon thread that re-reads the feed with
 * the user's stored cookie and, if LastUpdated changed, refreshes both the server list and the
 * user's IDs.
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

public class RSUserList implements UserListInterface {

	/**
	 * Searched linearly by name; users are only added, never removed.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private String url;

	private static final Logger logger = Logger.getLogger(RSUserList.class.getName());

	public RSUserList(String url) {
		this.url = url;
	}

	@Override
	public boolean hasUsers() {
		return true;
	}

	@Override
	public User getUserByName(String name, String password) {
		User u = getUserByName(name);
		boolean first = false;

		// first login
		if (u == null || u.servers == null || u.servers.length <= 0) {
			first = true;
		}

		if (u == null) {
			u = new User();
		}

		// A known user with the same password returns the cached user when webfeed caching is on;
		// otherwise its servers are cleared and it logs in again. A password mismatch also leads
		// to a new feed login, which is what checks the password.
		if (!first && u.password.equals(password)) {
			if (Config.getInstance().isWebfeedCache()) {
				this.updateServers(u);
				return u;
			} else {
				u.servers = null;
			}
		}

		String cookie;
		Connection servers[];

		try {
			Connections conns = RSWebFeed.open(url, name, password, null);
			u.lastUpdated = conns.getLastUpdated();
			servers = conns.getAll();
			cookie = conns.getCookie();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// A failed feed login, including rejected credentials, yields null.
			return null;
		}

		try {

			u.isDomainUser = true;
			u.name = name;
			u.password = password;
			u.cookie = cookie;
			u.setTransferCredential(true);

			if (!users.contains(u)) {
				users.add(u);
			}

			// Assumes UserDataManager holds an RSServerList; a ClassCastException is caught below
			// and gives null.
			RSServerList serverlist = (RSServerList) UserDataManager.getServerList();
			serverlist.addServers(servers);
			this.updateUserServer(u, servers);

			return u;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return null;
	}

	private void updateUserServer(User u, Connection[] conns) {
		// IDs keep the feed's order, one per connection.
		String servers[] = new String[conns.length];
		for (int i = 0; i < servers.length; i++) {
			servers[i] = conns[i].id;
		}
		u.servers = servers;
	}

	private void updateServers(User u) {
	}

	@Override
	public User getUserByName(String name) {
		if (users == null) {
			return null;
		}

		for (User u : users) {
			if (u.name.equals(name)) {
				return u;
			}
		}

		return null;
	}

	@Override
	public void update(UserListInterface uli) {
	}

	class ServerUpdate extends Thread {
		private User u;

		public ServerUpdate(User u) {
			setName("ServerUpdate");
			setDaemon(true);
			this.u = u;
		}

		@Override
		public void run() {
			try {
				Connections conns;
				if ((conns = RSWebFeed.update(url, u.cookie, u.lastUpdated, u.name, u.password)) == null) {
					return;
				}

				// LastUpdated values are compared as plain strings.
				if (conns.getLastUpdated().equals(u.lastUpdated)) {
					// nothing updated
					return;
				}

				u.lastUpdated = conns.getLastUpdated();
				RSServerList serverlist = (RSServerList) UserDataManager.getServerList();
				serverlist.updateServers(conns.getAll());
				RSUserList.this.updateUserServer(u, conns.getAll());
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

		}

	}

	@Override
	public void onLogin(User user) {

	}

}
