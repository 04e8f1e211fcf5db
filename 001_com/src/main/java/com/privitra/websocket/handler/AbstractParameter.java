/*
 * Static helpers that turn request parameters into a connection setup. toConnection picks the
 * per-protocol parameter class by name and then has the connection process its protocols, and
 * verifyRecordingFileName checks recording file names.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.websocket.file.FileParameter;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.telnet.TelnetParameter;
import com.privitra.websocket.vnc.VncParameter;

import java.util.Map;

public class AbstractParameter implements ParameterInterface
{
    /**
     * Case-insensitive: "ON" and "True" count as true, and null counts as false.
     */
    public static final boolean isTrue(String value)
    {
        if (value != null && (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true")))
        {
            return true;
        }
        return false;
    }
    
    public static final void toConnection(Map<String, String> param, Connection con, Config config, String protocol)
    {
    	// Any protocol other than vnc, ssh, telnet or file, including null, is handled by
    	// RdpParameter.
    	if("vnc".equals(protocol))
		{
			VncParameter.toConnection(param, con, config);
		}
		else if("ssh".equals(protocol))
		{
			SSHParameter.toConnection(param, con, config);
		}
		else if("telnet".equals(protocol))
		{
			TelnetParameter.toConnection(param, con, config);
		}
		else if("file".equals(protocol))
		{
			FileParameter.toConnection(param, con, config);
		}
		else
		{
			RdpParameter.toConnection(param, con, config);
		}
		
		// Runs after the protocol-specific mapping has filled the connection.
		con.processProtocols();
    }
    
	public static String verifyRecordingFileName(String fileName)
	{
		// Null passes through unchanged; a name containing '/' or '\' throws, so only a bare name
		// is ever returned.
		if(fileName==null)
		{
			return null;
		}
		if(fileName.indexOf('\\')!=-1||fileName.indexOf('/')!=-1)
		{
			throw new RuntimeException("Invalid file name:"+fileName);
		}
		return fileName;
	}
}
