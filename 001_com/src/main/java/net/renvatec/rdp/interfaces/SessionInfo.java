package net.renvatec.rdp.interfaces;

/**
 * The user that the server logged on in this session, as the session's logon reports it.
 */
public class SessionInfo {
	public String userName;
	public String domain;
}
