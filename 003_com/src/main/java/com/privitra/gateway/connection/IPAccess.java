package com.privitra.gateway.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPAccess
{
    public boolean allow;
    public IPRange range;
	
    /**
     * check ip
     * 
     * @return allow if the ip is in range, otherwise true
     */
    public boolean isIPAllowed(byte[] ip)
    {
	// A rule decides only for addresses inside its range; all others pass.
	if (range.hasIp(ip))
	    return allow;
	else
	    return true;
    }

	/**
	 * A host that cannot be resolved is refused.
	 */
	public boolean isIPAllowed(String host)
	{
		try {
			return isIPAllowed(InetAddress.getByName(host).getAddress());
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
