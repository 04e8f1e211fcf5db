package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;

/**
 * Told when a session is created, logs in and ends.
 */
public interface SessionInterface {

	void onSessionCreated(String sessionId, SessionInformation sessionInfo, SessionReaderInterface sessions);

	void onSessionLogin(String sessionId, SessionInformation sessionInfo);

	void onSessionTerminated(String sessionId, SessionReaderInterface sessions);
}
