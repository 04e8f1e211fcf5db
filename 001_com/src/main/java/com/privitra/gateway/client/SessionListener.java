package com.privitra.gateway.client;

/**
 * Told when the client of a session goes away.
 */
public interface SessionListener {
	void onClientDisconnected(SessionInformation session);
}
