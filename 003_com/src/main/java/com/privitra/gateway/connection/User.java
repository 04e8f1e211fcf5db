package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.privitra.gateway.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public class User implements Cloneable {
	
	/**
	 * The logger is named after Connection, so these messages show up under that logger.
	 */
	private static transient Logger logger = Logger.getLogger(Connection.class
			.getName());
	
	public String name;
	public String password;
	public String[] servers;
	public String session;
	public transient long startTime;

	public transient String agent;
	public transient String ip;

	public transient String cookie;
	// last updated timestamp
	public transient String lastUpdated;
	//for session timeout
	public transient long idleStartTime;
	//for session timeout
	public transient List<String> connectedSessions = new ArrayList<String>();
	/**
	 * A domain user always counts as needing credential transfer, whatever transferCredential
	 * holds.
	 */
	public boolean isDomainUser;
	public String domainServer;
		
	/**
	 * Transfer credential from client to this host.
	 */
	protected Boolean transferCredential;

	/**
	 * check if this session needs transfer credential from client.
	 * @return true if need
	 */
	public boolean isTransferCredential() {
		if ((transferCredential != null && transferCredential)||isDomainUser) {
			return true;
		}
		return false;
	}
	
	/**
	 * Set true to enable 'transfer credential' feature.
	 * @param transferCredential
	 */
	public void setTransferCredential(boolean transferCredential) {
		this.transferCredential = transferCredential;
	}
			
	public void startSession() {
		startSession(UUID.randomUUID().toString());
	}
	
	/**
	 * Starting a session also resets the idle timer used by isSessionTimeout.
	 */
	public void startSession(String sessionId) {
		this.session = sessionId;
		this.startTime = System.currentTimeMillis();
		this.idleStartTime = startTime;
	}
	
	/**
	 * Only startTime moves here. The idle timer moves only in resetIdleTimer or startSession.
	 */
	public void updateSession() {
		this.startTime = System.currentTimeMillis();
	}
	
	public void terminateSession() {
		this.session = null;
		this.startTime = 0L;
	}
	
	/**
	 * Lists the user's servers for the client. Servers with IP ranges are skipped, and ids not
	 * found in the server list are dropped. Each kept entry is cloned so that hiding the server
	 * address and RDP credentials does not change the shared list.
	 */
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{\"session\":\"" + session);
		builder.append("\",\"accessNotInList\":" + Config.getInstance().isAccessNotInList());
		builder.append(",\"isDomainUser\":" + isDomainUser);
		builder.append(",\"servers\":[");
		ServerListInterface allList = UserDataManager.getServerList();
		if (servers != null) {
			Connection conn;
			int length = servers.length;
			boolean hasData = false;
			Connection conTmp;
			Gson gson = new Gson();
			for (int i = 0; i < length; i++) {
				conTmp = allList.getConnectionById(servers[i]);
				if ((conTmp != null) &&
						((conTmp.ipRanges == null) || (conTmp.ipRanges.length <= 0))){	// skip ip range servers
					conn = (Connection) conTmp.clone();
					if (hasData) {
						builder.append(',');
					}
					
					// With no id, the server address becomes the id, since the address field is
					// cleared next.
					if (conn.id == null) {
						conn.id = conn.server;
					}
					conn.server = null;
					
					if (conn.rdp != null) {
						conn.rdp.username = null;
						conn.rdp.password = null;
						conn.rdp.domain = null;
					}
					
					builder.append(gson.toJson(conn, Connection.class));
					hasData = true;
				}
			}
		}
		
		builder.append("]}");
		return builder.toString();
	}
	
	public boolean hasServer(String connectionId){
		if (servers == null) return false;
		for (String connect: servers){
			if (connect.equals(connectionId)) return true;
		}
		return false;
	}
	
	/**
	 * The session must match and the user must have a known ip. The ip argument is not compared.
	 * On success the session start time is refreshed.
	 */
	public boolean verifyUser(String session, String connectionId, String ip) {
		if (this.session == null || this.ip == null){
			logger.warning("verify user, session:" + this.session + " ip:" + this.ip);
			return false;
		}
		
		if (!this.session.equals(session)){
			logger.warning("verify user, session or ip doesn't match");
			return false;
		}

		// When the config allows access to servers not in the list, any connectionId passes.
		boolean validToken = hasServer(connectionId) || Config.getInstance().isAccessNotInList();
		if (validToken){
			updateSession();
		} else logger.warning("verify user, doesn't have server:" + connectionId);
		return validToken;		
	}
	
	/*
	 * User consists of name and password. So we calculate hash code based on
	 * name.
	 */
	
	public int hashCode(){	
		// Equality and hash use only the name. A null name throws, and equals throws
		// ClassCastException for any non-User argument.
		return this.name.hashCode();
	}
	
	/*
	 * User consists of name and password. So we calculate equals based on name.
	 */

	public boolean equals(Object value){
		if (value == null) return false;
		
		return ((User)value).name.equals(this.name);
	}
	
	public final static String parseUser(String fullUsername) {
		int pos;
		if ((pos = fullUsername.indexOf("\\")) > 0) {
			return fullUsername.substring(pos + 1);
		}
		return fullUsername;
	}
	public final static String parseDomain(String fullUsername) {
		int pos;
		if ((pos = fullUsername.indexOf("\\")) > 0) {
			return fullUsername.substring(0, pos);
		}
		return "";
	}

	/**
	 * Creates and return a copy of this instance
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy, so servers and connectedSessions stay shared with the original.
		return super.clone();
	}
	
	/** 
	 * User's domain password, preferred over the password when set.
	 */
	private transient String domainPassword;
	
	
	/**
	 * If domain password set, return domain password as priority
	 * @return
	 */
	public String getPassword() {
		// An empty domain password counts as unset.
		if (this.domainPassword != null && this.domainPassword.length() > 0)
			return domainPassword;
		return password;
	}

	public void setDomainPassword(String domainPassword) {
		this.domainPassword = domainPassword;
	}
	
	/**
	 * for session timeout
	 */
	public void resetIdleTimer(){
		this.idleStartTime = System.currentTimeMillis();
	}

	/**
	 * for session timeout
	 */
	public void sessionConnected(String id){
		this.connectedSessions.add(id);
	}
	
	/**
	 * for session timeout
	 */
	public void sessionDisconnected(String id){
		this.connectedSessions.remove(id);
	}
	
	/**
	 * for session timeout
	 */
	public boolean isSessionTimeout(){
		// sessions have connection
		if (this.connectedSessions.size() > 0){
			return false;
		}
		
		long timeout = Config.getInstance().getIdleUserSession();
		if (timeout < 1L ){ //if timeout is less than 1, will never timeout.
			return false;
		}
		
		if (System.currentTimeMillis()-this.idleStartTime > timeout) return true;
		else return false;
	}

}
