package com.privitra.gateway.connection;

import java.util.List;

/**
 * Interface to the server list.
 * 
 */
public interface ServerListInterface extends Cloneable {

	/**
	 * Values getListType returns; the white and black lists drive isAllowed on the remote IP.
	 */
	public static final String TYPE_WHITE_LIST = "WHITELIST";
	public static final String TYPE_BLACK_LIST = "BLACKLIST";
	public static final String TYPE_NORMAL_LIST = "NORMALLIST";

	/**
	 * Return connection information by connection id.
	 * 
	 * @param connectionId
	 *            connection id.
	 * @return connection.
	 */
	public Connection getConnectionById(String connectionId);

	/**
	 * Return connection information by connection id or server name.
	 * 
	 * @param idOrServer
	 *            connection id or server name.
	 * @return connection.
	 */
	public Connection getConnectionByIdOrServer(String idOrServer);

	/**
	 * Connections of the given ids.
	 */
	public List<Connection> getConnectionsByIds(List<String> ids);

	/**
	 * Record that a user connected to or released a server, for the assignment handlers.
	 */
	public void updateServerUsageInfo(String userEmail, String serverID, long releaseDelay, boolean isConnection);

	/**
	 * Start the task that keeps the server usage up to date.
	 */
	public void createUsageUpdateTask();


	/**
	 * Type of the list: white, black or normal list.
	 *
	 * @return list type.
	 */
	public String getListType();

	/**
	 * check whether remote IP is allowed
	 *
	 * @param remoteIp IP
	 * @return true if allowed
	 */
	public boolean isAllowed(String remoteIp);

	/**
	 * check if the connection list is modified since given timestamp.
	 *
	 * @param timestamp millisecond since Jan 1, 1970 (ms since epoch)
	 * @return true if list is modified
	 */
	public boolean modifiedSince(long timestamp);

	/**
	 * Whether the list is displayed.
	 * @return true to display
	 */
	public boolean isDisplay();

	/**
	 * JSon representation of connections.
	 * 
	 * @return JSon string.
	 */
	public String toJson();

	/**
	 * JSon representation of connections.
	 * 
	 * @return JSon string.
	 */
	public String toJsonNotConnected();
}
