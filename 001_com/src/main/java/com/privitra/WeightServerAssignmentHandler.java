/*
 * Builds a comma-separated list of every server ID in the list, in the order set by
 * WEIGHT_COMPARATOR.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.Collections;
import java.util.List;

public class WeightServerAssignmentHandler extends ServerAssignmentHandler{

	@Override
	public String selectServer(List<ServerUsageInfo> list, String groupName) {
		String candidate=null;
		// Sorts the caller's list in place. An empty list gives null.
		Collections.sort(list,ServerUsageInfo.WEIGHT_COMPARATOR);
		for(ServerUsageInfo sui:list){
			if (candidate==null)
				candidate=sui.getServerID();
			else 
				candidate=candidate+","+sui.getServerID();
		}
		return candidate;
	}

}
