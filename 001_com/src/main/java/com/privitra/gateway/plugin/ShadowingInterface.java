package com.privitra.gateway.plugin;

import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.SessionInformation;

import java.util.Map;

/**
 * Sees who joins (shadows) a session; onHandshake may refuse by throwing.
 */
public interface ShadowingInterface {

	void onHandshake(Map<String, String> parameters) throws ClientException;

	void onJoin(SessionInformation sessionInformation);

	void onExit(SessionInformation sessionInformation);
}
