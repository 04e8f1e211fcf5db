package com.privitra.gateway.client;

/**
 * Whether a session is kept after its client leaves, for how long, and under which id.
 */
public class SessionSaveInfo {
	public boolean save;
	public int timeout;
	public String id;
}
