package com.privitra;

/**
 * A remote assistance invitation; its ticket opens the assistance channels of the session.
 */
public class RemoteAssistance {
	public String ticket;
}
