/*
 * Base for strategies that choose servers for a user from usage data.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.List;

public abstract class ServerAssignmentHandler {
	
	public abstract String selectServer(List<ServerUsageInfo> serverUsageInfo, String userId);
}
