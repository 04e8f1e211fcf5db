package com.privitra.gateway.connection;

import com.privitra.tools.file.TaskInterface;
import com.privitra.usage.ServerUserUsageInfo;

import java.util.Iterator;

/**
 * Periodic task that drops the user usages of servers whose release delay has passed since the
 * user disconnected.
 */
public class UsageUpdateTask implements TaskInterface {

	private final Connection[] connections;

	public UsageUpdateTask(Connection[] connections) {
		this.connections = connections;
	}

	@Override
	public void execute() {
		if (connections == null)
			return;
		long now = System.currentTimeMillis();
		for (Connection c : connections) {
			synchronized (c) {
				for (Iterator<ServerUserUsageInfo> it = c.getUserUsages().iterator(); it.hasNext();) {
					if (it.next().isReleased(now))
						it.remove();
				}
			}
		}
	}
}
