package com.privitra.gateway.client;

import com.privitra.tools.file.TaskInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

/**
 * Pings the browser and the remote server of every session, so that idle connections stay open
 * and dead ones are found.
 */
class ClientPingTask implements TaskInterface {

	private final int interval;

	ClientPingTask(int interval) {
		this.interval = interval;
	}

	@Override
	public void execute() {
		for (AbstractSessionHandler handler : ClientManager.getInstance().clients.values()) {
			handler.pingClientAndServer(interval);
		}
	}
}
