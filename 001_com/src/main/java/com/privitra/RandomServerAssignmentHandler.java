/*
 * Picks servers in random order: the given list is shuffled in place and returned as
 * comma-separated ids, or as null when it is empty.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.Collections;
import java.util.List;

public class RandomServerAssignmentHandler extends ServerAssignmentHandler {
	
	@Override
	public final String selectServer(List<ServerUsageInfo> serversUsageInfo, String userId){
		Collections.shuffle(serversUsageInfo);
		String serverID = null;
		for(ServerUsageInfo serverUsageInfo : serversUsageInfo){
			if(serverID == null)
				serverID = serverUsageInfo.getServerID();
			else
				serverID = serverID + "," + serverUsageInfo.getServerID();
		}
		return serverID;
	}
}
