package com.privitra.gateway.plugin;

import com.privitra.gateway.client.ClientException;

import java.util.Map;

/**
 * Sees the parameters of a new session before it connects; returns the parameters to use, or
 * throws to refuse the session.
 */
public interface HandshakeInterface {

	Map<String, String> onHandshake(Map<String, String> parameters) throws ClientException;
}
