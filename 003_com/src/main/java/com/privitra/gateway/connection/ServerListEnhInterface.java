package com.privitra.gateway.connection;

/**
 * Second Interface to the server list.
 *
 */

public interface ServerListEnhInterface extends ServerListInterface {
	/**
	 * JSon representation of connections.
	 * 
	 * @param userName
	 *            user name.
	 * @return JSon string.
	 */
	public String toJson(String userName);

	/**
	 * JSon representation of connections.
	 * 
	 * @param userName
	 *            user name.
	 * @return JSon string.
	 */
	public String toJsonNotConnected(String userName);

	/**
	 * Ids of all servers, of the given protocol when it is not null.
	 */
	public String[] getAllServers(String protocol);
}
