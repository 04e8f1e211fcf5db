package com.privitra.gateway.connection.webfeed;

import com.privitra.gateway.connection.Connection;

/**
 * What a web feed publishes: its connections, the auth cookie to fetch it again and when it was
 * last updated.
 */
public class Connections {
	private final Connection[] all;
	private final String cookie;
	private final String lastUpdated;

	public Connections(Connection[] all, String cookie, String lastUpdated) {
		this.all = all;
		this.cookie = cookie;
		this.lastUpdated = lastUpdated;
	}

	public Connection[] getAll() {
		return all;
	}

	public String getCookie() {
		return cookie;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}
}
