/*
 * Implements ServerAssignmentHandler with a preference for the server already serving the user.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;
import com.privitra.usage.ServerUserUsageInfo;

import java.util.Collections;
import java.util.List;

/**
 * Returns the server where the user (matched by email address) already has a session;
 * otherwise returns all server ids comma separated, shuffled or sorted by weight.
 */
public class ReuseServerAssignmentHandler extends ServerAssignmentHandler {
	
	private boolean randomize = true;

	/**
	 * Joins ids in list order, e.g. a, b, c gives "a,b,c"; an empty list gives null.
	 */
	private static String getCommaSeparatedServerIds(
			List<ServerUsageInfo> serversUsageInfo) {
		String serverID = null;
		for (ServerUsageInfo serverUsageInfo : serversUsageInfo) {
			if (serverID == null) {
				serverID = serverUsageInfo.getServerID();
			} else {
				serverID = serverID + "," + serverUsageInfo.getServerID();
			}
		}
		return serverID;
	}

	@Override
	public final String selectServer(List<ServerUsageInfo> serversUsageInfo, String userId) {
		for(ServerUsageInfo serverUsageInfo:serversUsageInfo){
			List<ServerUserUsageInfo> serverUserUsageInfo =serverUsageInfo.getUserUsages();
			for(ServerUserUsageInfo user:serverUserUsageInfo){
				// Matching ignores case, and a null user never matches; when several servers hold
				// the user, the first one in list order wins.
				if(userId!=null && userId.equalsIgnoreCase(user.getEmailAddress())){
					return serverUsageInfo.getServerID();
				}
			}
		}
		// Both branches reorder the caller's list in place.
		if (randomize) {
			Collections.shuffle(serversUsageInfo);
			return getCommaSeparatedServerIds(serversUsageInfo);
		} else {
			Collections.sort(serversUsageInfo,
					ServerUsageInfo.WEIGHT_COMPARATOR);
			return getCommaSeparatedServerIds(serversUsageInfo);
		}
	}
}
