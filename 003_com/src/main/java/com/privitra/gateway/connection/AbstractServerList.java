/*
 * Holds a list of remote server connections whose type string makes it an allow list
 * ("WHITELIST"), a deny list ("BLACKLIST") or neither, and answers lookups and address checks over
 * the connections array. isAllowed matches an address first by connection id or server name, then
 * by resolved IP through Connection.hasIp. The JSON writers fill a clone, so this list's own
 * connections field is not reassigned, and toJson also clones each connection before blanking
 * credentials. Persisting add, update and delete is left to subclasses.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.tools.JSON;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractServerList implements ServerListEnhInterface {

    private static transient Logger logger = Logger.getLogger(Connection.class.getName());

    /**
     * Only the exact strings "WHITELIST" and "BLACKLIST" turn on filtering in isAllowed; any other
     * value, including null, lets every address through.
     */
    public String type;
    public Boolean display;
    public Connection[] connections;
    public Long lastModified;

    private boolean isWhiteList() {
	return "WHITELIST".equals(type);
    }

    private boolean isBlackList() {
	return "BLACKLIST".equals(type);
    }

    @Override
    public String getListType() {
	return type;
    }
    
    @Override
    public boolean isAllowed(String remoteAddress) {
	// With no filtering type, the address passes without any lookup or DNS resolution.
	if (!isWhiteList() && !isBlackList())
	    // neither white list nor black list
	    return true;

	// black list and white list
	boolean found = false;
	// check name first
	if (getConnectionByIdOrServer(remoteAddress) != null)
	    found = true;
	else {
	    // check ip
	    byte[] ip;
	    // The name matched no id or server, so it is resolved; a name that cannot be resolved is
	    // refused for both white and black lists.
	    try {
		ip = InetAddress.getByName(remoteAddress).getAddress();
	    } catch (UnknownHostException e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
		return false;
	    }
	    if (connections != null)
	    for (Connection c : connections) {
		if (c.hasIp(ip)) {
		    found = true;
		    break;
		}
	    }
	}
	// A white list allows only matched addresses, and a black list allows only unmatched ones. For
	// example, a black list holding a connection whose server is "host1" refuses "host1" by name,
	// before any DNS lookup.
	if (isWhiteList())
	    return found;
	else if (isBlackList()) {
	    if (found)
		// disallowed
		return false;
	    else
		return true;
	}

	return false;
    }

    @Override
    public Connection getConnectionById(String id) {
	// This is a linear scan by exact, case-sensitive id, and id must not be null because id.equals
	// is called on it.
	if (connections != null) {
	    for (Connection c : connections) {
		if (id.equals(c.id))
		    return c;
	    }
	    return null;
	} else
	    return null;
    }
    
    @Override
    public Connection getConnectionByIdOrServer(String idOrServer) {
	if (connections != null) {
	    for (Connection c : connections) {
		if (idOrServer.equals(c.id) || idOrServer.equals(c.server))
		    return c;
	    }
	    return null;
	} else
	    return null;

    }
    
    /**
     * Display server list address or not
     */
    @Override
    public boolean isDisplay() {
	// A black list is never displayed, whatever the display flag says, and an unset flag counts as
	// false.
	if (isBlackList())
	    return false;
	if (display==null)
	    return false;
	return display;
    }

    public String toJsonTable() {
	return toJsonTable(null);
    }

    /**
     * Each row holds the id, the display name (the id when none is set), the server, and the RDP
     * remote program and command, which are left empty for connections without RDP options. A null
     * validProtocol keeps every connection.
     */
    public String toJsonTable(String validProtocol) {
	StringBuilder sb = new StringBuilder();
	sb.append(new StringBuilder("{\"display\":").append(display).toString());
	sb.append(new StringBuilder(",\"type\":\"").append(type).toString());
	
	sb.append("\",\"cols\":[");
	sb.append("{\"name\":\"id\"}");
	sb.append(",{\"name\":\"displayName\"}");
	sb.append(",{\"name\":\"server\"}");
	sb.append(",{\"name\":\"remoteProgram\"}");
	sb.append(",{\"name\":\"command\"}");
	sb.append("]");

	sb.append(",\"rows\":[");
	boolean first = true;
	if (connections != null) {
	    for (Connection c : connections) {
		if (!c.supportProtocol(validProtocol))
		    continue;
		if (!first)
		    sb.append(',');
		sb.append("[\"");
		sb.append(c.id);
		sb.append("\", \"");
		sb.append((c.displayName == null) ? c.id : JSON.escape(c.displayName));
		sb.append("\", \"").append(c.server);
		sb.append("\", \"");
		if (c.rdp != null)
		    sb.append(JSON.escape(c.rdp.remoteProgram));
		sb.append("\", \"");
		if (c.rdp != null)
		    sb.append(JSON.escape(c.rdp.command));
		sb.append("\"]");
		first = false;
	    }
	}
	sb.append("]");

	sb.append("}");
	return sb.toString();
    }

    @Override
    public String toJsonNotConnected() {
	return toJsonNotConnected(null);
    }

    @Override
    public String toJsonNotConnected(String validProtocol) {
	// Keeps only connections that support validProtocol and have no session in ClientManager, then
	// writes them with Gson in the JsonServerList shape; a clone failure is logged and gives null.
	try {
	    AbstractServerList list = (AbstractServerList) this.clone();
	    List<Connection> cons = new ArrayList<Connection>();
	    ClientManager cm = ClientManager.getInstance();
	    for (int i = 0, len = (connections == null) ? 0 : connections.length; i < len; i++) {
		if (!cm.hasSession(connections[i]) && connections[i].supportProtocol(validProtocol))
		    cons.add(connections[i]);
	    }

	    list.connections = cons.toArray(new Connection[cons.size()]);
	    Gson g = new Gson();
	    return g.toJson(list, JsonServerList.class);

	} catch (CloneNotSupportedException e) {
	    logger.log(Level.SEVERE, e.getMessage(), e);
	}
	return null;

    }

    @Override
    public String toJson() {
	return toJson(null);
    }

    @Override
    public String toJson(String validProtocol) {
	AbstractServerList list;
	try {
	    // Unlike in toJsonNotConnected, a clone failure here gives an empty string rather than
	    // null.
	    list = (AbstractServerList) this.clone();
	} catch (CloneNotSupportedException e) {
	    logger.severe(e.getMessage());
	    return "";
	}

	list.type = type;
	list.display = display;
	list.lastModified = lastModified;

	// exclude credential information from the output
	List<Connection> cons = new ArrayList<Connection>();
	int len = (connections == null) ? 0 : connections.length;
	for (int i = 0; i < len; i++) {
	    if (!connections[i].supportProtocol(validProtocol))
		continue;
	    // Each connection is cloned before its credentials are blanked, so the stored option
	    // blocks keep their usernames and passwords.
	    Connection c = (Connection) connections[i].clone();
	    // Only the option block of validProtocol survives, with its credentials emptied; every
	    // other block is dropped. For example, with "ssh" the ssh username and password become
	    // empty and rdp, vnc and telnet become null. A null validProtocol drops every block.
	    if (c.rdp != null) {
		if (Connection.TYPE_RDP.equals(validProtocol)) {
		    /** remove credential for rdp */
		    c.rdp.username = "";
		    c.rdp.password = "";
		    c.rdp.domain = "";
		}else
		    c.rdp=null;
	    }

	    if (c.ssh != null) {
		if (Connection.TYPE_SSH.equals(validProtocol)) {
		    c.ssh.password = "";
		    c.ssh.username = "";
		}else
		    c.ssh = null;
	    }
	    
	    if (c.vnc != null) {
		if (Connection.TYPE_VNC.equals(validProtocol)) {
		    c.vnc.password = "";
		}else
		    c.vnc = null ;
	    }
	    
	    if (c.telnet != null) {
		if (!Connection.TYPE_TELNET.equals(validProtocol)) {
		    c.telnet = null;
		}
	    } 
	    cons.add(c);
	}
	list.connections = cons.toArray(new Connection[cons.size()]);
	Gson g = new Gson();
	return g.toJson(list, AbstractServerList.class);

    }
    
    public abstract boolean delete(String name) throws IOException;

    public abstract boolean add(Connection ent) throws IOException;

    public abstract boolean update(Connection ent) throws IOException;

    public abstract boolean persistent() throws IOException;

}
