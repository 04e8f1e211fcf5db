/*
 * Names a group of server ids and picks one of them for a user through a ServerAssignmentHandler,
 * which HandlerManager finds by name. getServerIDsFromGroup loads the group's connections and
 * builds a usage snapshot for each one. It then passes the snapshots to the handler, which returns
 * the chosen id. The handler is resolved lazily and is transient, so only its name is kept with
 * the group. Two groups are equal when their names match.
 */
package com.privitra.gateway.connection;

import com.privitra.ServerAssignmentHandler;
import com.privitra.gateway.Config;
import com.privitra.Identifiable;
import com.privitra.usage.ServerUsageInfo;
import com.privitra.websocket.handler.HandlerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerGroup implements GroupInterface, Identifiable, Cloneable {
	protected static transient Logger logger = Logger.getLogger(ServerGroup.class.getName());

	private String name;

	private List<String> servers = new ArrayList<>();

	private String loadBalancing;

	private transient ServerAssignmentHandler assignmentHandlerImpl = null;

	public ServerGroup() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerAssignmentHandler() {
		return loadBalancing;
	}

	@Override
	public void setServerAssignmentHandler(String serverAssignmentHandler) {
		if (this.loadBalancing == null)
			this.loadBalancing = serverAssignmentHandler;

		try {
			assignmentHandlerImpl = HandlerManager.getHandlerByName(this.loadBalancing);
			if (assignmentHandlerImpl == null)
				assignmentHandlerImpl = HandlerManager.getHandlerByName("SERVERASSIGNMENT_RANDOM");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					new StringBuilder("Could not Instantiate a server assignment handler with name \"")
							.append(this.loadBalancing).append("\".").toString(),
					e);
		}

	}

	public List<String> getServers() {
		return servers;
	}

	public void setServers(List<String> servers) {
		this.servers = servers;
	}

	public boolean hasServer(String id) {
		if (servers == null || id == null)
			return false;
		return servers.contains(id);
	}

	public ServerAssignmentHandler getAssignmentHandlerImpl() {
		return assignmentHandlerImpl;
	}

	/**
	 * Sets the handler instance directly and leaves the stored handler name unchanged.
	 */
	public void setServerAssignmentHandler(ServerAssignmentHandler assignmentHandlerImpl) {
		this.assignmentHandlerImpl =  assignmentHandlerImpl;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	@Override
	public String getServerIDsFromGroup( String userEmail) {
		if (logger.isLoggable(Level.FINER))
			logger.finer(new StringBuilder("AbstractServerList getServerFromGroup(): groupName=").append(name)
					.append(", userEmail=").append(userEmail).toString());
		List<Connection> serversInGroupList = UserDataManager.getServerList().getConnectionsByIds(servers);
		// On first use the configured default name is offered; it only takes effect if the group
		// has no handler name of its own.
		if (assignmentHandlerImpl == null)
			this.setServerAssignmentHandler(Config.getInstance().getServerAssignmentHandler());
		if (assignmentHandlerImpl != null) {

			List<ServerUsageInfo> serverUsageInfoList = getServerUseInfosByServerGroupName( serversInGroupList);
			return assignmentHandlerImpl.selectServer(serverUsageInfoList, userEmail);
		} else {
			if (logger.isLoggable(Level.FINER))
				logger.finer("AbstractServerList getServerFromGroup(): no serverAssignmentHandler.");
		}
		// Returns null when no handler could be resolved.
		return null;
	}

	private List<ServerUsageInfo> getServerUseInfosByServerGroupName( List<Connection> serversInGroupList) {

		List<ServerUsageInfo> serverUsageInfoList = new ArrayList<ServerUsageInfo>();

		for (Connection server : serversInGroupList) {
			ServerUsageInfo serverUsageInfo = buildServerUsageInfo(server);
			serverUsageInfoList.add(serverUsageInfo);
		}

		return serverUsageInfoList;
	}

	private ServerUsageInfo buildServerUsageInfo(Connection server) {
		// Copies the connection count, id and per-user usage from the connection into the snapshot
		// the handler uses.
		ServerUsageInfo serverUsageInfo = new ServerUsageInfo();
		serverUsageInfo.setCurrentConnectionNumber(server.getCurrentConnectionNumber());
		serverUsageInfo.setServerID(server.getServerID());
		serverUsageInfo.setUserUsages(server.getUserUsages());

		return serverUsageInfo;
	}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public boolean equals(Object anotherObject) {
		ServerGroup another = (ServerGroup) anotherObject;
		return this.name.equals(another.name);
	}
}
