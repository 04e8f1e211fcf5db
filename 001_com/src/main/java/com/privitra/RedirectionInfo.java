package com.privitra;

/**
 * What a Server Redirection PDU told the client: where to connect again and with which
 * credentials and routing data.
 */
public class RedirectionInfo {
	public int sessionId;
	public int flags;
	public String targetAddress;
	public byte[] loadBalanceInfo;
	public String userName;
	public String domain;
	public String password;
	public byte[] passwordBytes;
	public String targetFqdn;
	public String targetNetBiosName;
	public byte[] redirectionGuid;
	public boolean noRedirect;
}
