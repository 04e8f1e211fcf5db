package com.privitra.smb2.client;

import com.privitra.protocol.smb2.SMBException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one connection per "server:port" key, so a later connect to the same server and port
 * replaces the stored entry without closing the earlier connection.
 */
public class SMB2Client {
	
	private SMB2Config cfg;
	private int defaultTcpSmbPort = 445;
	private Map<String, SMB2Connection> connections = new ConcurrentHashMap<>();

	public SMB2Client(final SMB2Config cfg) {
		this.cfg = cfg;
	}

	public SMB2Config getConfig() {
		return this.cfg;
	}
	
	/**
	 * Uses port 445 when the caller gives none.
	 */
	public SMB2Connection connectServer(String serverName) throws IOException, IllegalArgumentException, SMBException {
		return connectServer(serverName, defaultTcpSmbPort);
	}
	
	/**
	 * Connects to the server with the given name.
	 * @param serverName server name
	 * @param port port 
	 * @return smb connection
	 * @throws IOException I/O exception
	 * @throws IllegalArgumentException argument error
	 * @throws SMBException SMBException
	 */
	public SMB2Connection connectServer(String serverName, int port) throws IOException, IllegalArgumentException, SMBException {
		// The connection is stored only after connect returns, so a failed connect leaves the
		// table unchanged.
		SMB2Connection connection = new SMB2Connection(this.cfg);
		connection.connect(serverName, port);
		String connectionTableKey = getConnectionTableKey(serverName, port);
		this.connections.put(connectionTableKey, connection);
		return connection;
	}
	
	
	/**
	 * Builds the key under which a connection is stored in the connection table.
	 * @param serverName server name
	 * @param port port 
	 */
	public static String getConnectionTableKey(String serverName, int port) {
		// For example "fileserver" and 445 give "fileserver:445"; lookups must build the key the
		// same way to find the entry.
		return serverName + ":" + port;
	}
	
	/**
	 * Retrieves a connection previously made by the client.
	 * @param connectionTableKey connection table key
	 */
	public SMB2Connection getConnection(String connectionTableKey) {
		// Returns null when no connection was stored under this key.
		return connections.get(connectionTableKey);
	}
	
	
	/**
	 * Retrieves a connection previously made by the client.
	 * @param serverName server name
	 * @param port port 
	 */
	public SMB2Connection getConnection(String serverName, int port) {
		return getConnection(getConnectionTableKey(serverName, port));
	}
}
