/*
 * Describes an address range given as two strings, each resolved once to raw bytes on first use
 * and cached in transient fields.
 */
package com.privitra.gateway.connection;

import com.privitra.tools.DataUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPRange
{
    public String from;
    public String to;
    
    private transient byte[] fromBytes;
    private transient byte[] toBytes;
    
    /** tell if the ip is in this range; addresses are resolved once */
    public boolean hasIp(byte[] ip) {
	if (fromBytes==null) {
	    try {
		if (from!=null)
		    fromBytes = InetAddress.getByName(from).getAddress();
		if (to!=null)
		    toBytes = InetAddress.getByName(to).getAddress();
	    } catch (UnknownHostException e) {
		Logger.getLogger(IPRange.class.getName()).log(Level.SEVERE, e.getMessage(), e);
		return false;
	    }
	}
	
	// DataUtil.compare decides the result: a zero comparison with the start address accepts, a
	// negative one rejects, and a positive one accepts only when toBytes is set and compare(ip,
	// toBytes) is zero or more.
	int cmpFrom = DataUtil.compare(fromBytes, ip);
        if (cmpFrom<0)
            return false;
        else if (cmpFrom==0)
            return true;
        
        if (toBytes!=null) 
            if (DataUtil.compare(ip, toBytes)>=0)
                return true;
        return false;
    }
    
}
