/*
 * Describes one remote server entry: an id, an optional display name, a host name or IP ranges,
 * and one option block for each protocol it supports (RDP, VNC, SSH, Telnet). The comma-separated
 * protocols string is derived from which option blocks are set, and both processProtocols and
 * clone rebuild it. hasIp matches a resolved address against the server or the ranges, and equals
 * and hashCode use the id alone.
 */
package com.privitra.gateway.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connection implements Cloneable {
    private static transient Logger logger = Logger.getLogger(Connection.class.getName());

    /** Protocol names */
    public static final String TYPE_RDP = "rdp";
    public static final String TYPE_VNC = "vnc";
    public static final String TYPE_SSH = "ssh";
    public static final String TYPE_TELNET = "telnet";

    public static final String FIELD_ID = "id";
    public static final String FIELD_DISPLAY_NAME = "displayName";

    public String id;
    /** display name; if not set, id is used */
    public String displayName;

    public String server;
    public IPRange[] ipRanges;

    /**
     * turn on/off shadowing
     */
    public boolean shadowing = false;

    public String protocols = TYPE_RDP;

    /**
     * Icon of remote server
     */
    public String icon;

    public RdpOption rdp;
    public VncOption vnc;
    public SshOption ssh;
    public TelnetOption telnet;

    /**
     * Cached resolution of server, filled by the first hasIp call and not serialized.
     */
    private transient byte[] serverIp;

    @Override
    public Object clone() {
	// Option blocks are cloned, so changes on the copy, such as blanking credentials, do not reach
	// this connection; the ipRanges array is shared.
	Connection conn = new Connection();
	conn.id = id;
	conn.displayName = displayName;
	conn.icon = icon;
	conn.shadowing = shadowing;
	conn.server = server;
	conn.ipRanges = ipRanges;
	// rebuild the protocols string instead of appending to the previous one
	protocols = "";
	if (rdp != null) {
	    conn.rdp = (RdpOption) rdp.clone();
	    protocols = TYPE_RDP;
	}

	if (ssh != null)
	    conn.ssh = (SshOption) ssh.clone();
	if (vnc != null)
	    conn.vnc = (VncOption) vnc.clone();
	if (telnet != null)
	    conn.telnet = (TelnetOption) telnet.clone();

	// Each later protocol gets a leading comma only when the string is already non-empty, and the
	// order is always rdp, vnc, ssh, telnet; rdp and ssh alone give "rdp,ssh".
	if (vnc != null) {
	    if (!protocols.equals(""))
		protocols += ",";
	    protocols += TYPE_VNC;
	}
	if (ssh != null) {
	    if (!protocols.equals(""))
		protocols += ",";
	    protocols += TYPE_SSH;
	}
	if (telnet != null) {
	    if (!protocols.equals(""))
		protocols += ",";
	    protocols += TYPE_TELNET;
	}
	conn.protocols = protocols;
	return conn;
    }

    @Override
    public int hashCode() {
	// id must be set before a connection is hashed or compared, since both methods call it
	// directly.
	return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null)
	    return false;
	return id.equals(((Connection) obj).id);
    }

    @Override
    public String toString() {
	String ret = new StringBuilder().append("id=").append(id).append(" server=").append(server).toString();
	if (rdp != null)
	    ret += new StringBuilder().append(" user=").append(rdp.username).append(" pwd=").append(rdp.password).toString();
	return ret;
    }

    public boolean hasIp(byte[] ip) {
	// resolve one time
	if (server != null && server.length() > 0) {
	    // A failed resolution returns false and leaves the cache empty, so the next call tries
	    // again.
	    if (serverIp == null) {
		try {
		    serverIp = InetAddress.getByName(server).getAddress();
		} catch (UnknownHostException e) {
		    logger.log(Level.SEVERE, e.getMessage(), e);
		    return false;
		}
	    }
	    // When a server is set, only an exact byte match counts and ipRanges are ignored.
	    return Arrays.equals(serverIp, ip);
	} else if (ipRanges != null && ipRanges.length > 0) {
	    for (IPRange r : ipRanges) {
		if (r.hasIp(ip))
		    return true;
	    }
	    return false;
	}
	// if no any address, no pass
	return false;
    }

    /** Builds the protocols string from the configured options */
    public void processProtocols() {
	protocols = "";
	if (rdp != null)
	    protocols = TYPE_RDP;
	if (vnc != null) {
	    if (protocols.length() > 0)
		protocols += ",";
	    protocols += TYPE_VNC;
	}
	if (ssh != null) {
	    if (protocols.length() > 0)
		protocols += ",";
	    protocols += TYPE_SSH;
	}
	if (telnet != null) {
	    if (protocols.length() > 0)
		protocols += ",";
	    protocols += TYPE_TELNET;
	}
    }

    public boolean supportProtocol(String protocol) {
	// A null protocol means no filter, which lets the list writers include every connection.
	if (protocol == null)
	    return true;
	// The four known names are answered from their option blocks; any other name is looked up as a
	// substring of the protocols string.
	if (TYPE_RDP.equals(protocol)) {
	    if (rdp != null)
		return true;
	    else
		return false;
	} else if (TYPE_VNC.equals(protocol)) {
	    if (vnc != null)
		return true;
	    else
		return false;
	} else if (TYPE_SSH.equals(protocol)) {
	    if (ssh != null)
		return true;
	    else
		return false;
	} else if (TYPE_TELNET.equals(protocol)) {
	    if (telnet != null)
		return true;
	    else
		return false;
	} else {
	    // unknown protocol
	    if (protocols.indexOf(protocol) != -1)
		return true;
	    else
		return false;
	}
    }
}
