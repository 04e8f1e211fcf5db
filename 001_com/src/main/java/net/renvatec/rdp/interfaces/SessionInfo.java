package net.renvatec.rdp.interfaces;

/**
 * The user that the server logged on in this session, as the session's logon reports it.
 */
public class SessionInfo {
	public String userName;
	public String domain;
	/** id of the logon session on the server */
	public int logId;
	/** auto-reconnect random of the logon, null when the server sent none */
	public byte[] random;
}
