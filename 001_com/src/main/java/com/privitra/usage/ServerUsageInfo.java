package com.privitra.usage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Usage of one server that a server assignment handler chooses from: its id, its current number
 * of connections and the users who use it.
 */
public class ServerUsageInfo {

	/**
	 * The least used server first.
	 */
	public static final Comparator<ServerUsageInfo> WEIGHT_COMPARATOR = new Comparator<ServerUsageInfo>() {
		@Override
		public int compare(ServerUsageInfo a, ServerUsageInfo b) {
			return Integer.compare(a.currentConnectionNumber, b.currentConnectionNumber);
		}
	};

	private String serverID;
	private int currentConnectionNumber;
	private List<ServerUserUsageInfo> userUsages = new ArrayList<ServerUserUsageInfo>();

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public int getCurrentConnectionNumber() {
		return currentConnectionNumber;
	}

	public void setCurrentConnectionNumber(int currentConnectionNumber) {
		this.currentConnectionNumber = currentConnectionNumber;
	}

	public List<ServerUserUsageInfo> getUserUsages() {
		return userUsages;
	}

	public void setUserUsages(List<ServerUserUsageInfo> userUsages) {
		this.userUsages = userUsages;
	}
}
