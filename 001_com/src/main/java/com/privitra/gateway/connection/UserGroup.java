package com.privitra.gateway.connection;

import com.privitra.Identifiable;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of users and the servers they may use.
 */
public class UserGroup implements Identifiable {

	private String name;
	private List<String> users = new ArrayList<String>();
	private List<String> servers = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public List<String> getServers() {
		return servers;
	}

	public boolean hasUser(String userName) {
		if (users == null || userName == null)
			return false;
		for (String u : users) {
			if (u.equalsIgnoreCase(userName))
				return true;
		}
		return false;
	}

	public boolean hasServer(String serverId) {
		return servers != null && serverId != null && servers.contains(serverId);
	}

	@Override
	public String getId() {
		return name;
	}
}
