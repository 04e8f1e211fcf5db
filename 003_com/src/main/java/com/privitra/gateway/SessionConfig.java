/*
 * Plain settings holder for one session: target server, port defaulting to 3389, and
 * auto-reconnect and shadowing flags that both default to true.
 */
package com.privitra.gateway;

public class SessionConfig {
	public String server;
	public int port=3389;
	public boolean autoReconnect=true;
	public boolean shadowing=true;
}
