package com.privitra;

/**
 * A host and port that the transport tries in turn.
 */
public class ServerEndpoint {
	public String host;
	public int port;

	public ServerEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
