package com.privitra.gateway.connection.webfeed;

import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Servers that the users' web feeds publish, gathered in memory as users sign in.
 */
public class RSServerList extends AbstractServerList {

	public RSServerList() {
		connections = new Connection[0];
	}

	/**
	 * Add the connections whose id is new, keeping the others.
	 */
	public synchronized void addServers(Connection[] servers) {
		List<Connection> list = new ArrayList<Connection>(List.of(connections));
		for (Connection c : servers) {
			if (getConnectionById(c.id) == null)
				list.add(c);
		}
		connections = list.toArray(new Connection[list.size()]);
		lastModified = System.currentTimeMillis();
	}

	/**
	 * Replace the connections of the same id and add the new ones.
	 */
	public synchronized void updateServers(Connection[] servers) {
		List<Connection> list = new ArrayList<Connection>(List.of(connections));
		for (Connection c : servers) {
			Connection old = getConnectionById(c.id);
			if (old != null)
				list.remove(old);
			list.add(c);
		}
		connections = list.toArray(new Connection[list.size()]);
		lastModified = System.currentTimeMillis();
	}

	@Override
	public boolean modifiedSince(long timestamp) {
		return lastModified == null || lastModified > timestamp;
	}

	@Override
	public boolean delete(String connid) {
		return false;
	}

	@Override
	public boolean add(Connection c) {
		return false;
	}

	@Override
	public boolean update(Connection c) {
		return false;
	}

	@Override
	public boolean persistent() {
		return false;
	}
}
