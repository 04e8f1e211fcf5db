/*
 * Declares a callback receiving a user name and session information.
 */
package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

public interface SessionReady {
	void onSessionReady(String user, SessionInformation info);
}
