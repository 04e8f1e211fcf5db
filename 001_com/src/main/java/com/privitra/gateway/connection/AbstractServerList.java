/*
 * Holds connection definitions with a list type and a display flag, and answers lookups, access
 * checks and JSON exports over that array. Lookups scan connections in array order and return the
 * first match, and isAllowed combines them with the WHITELIST or BLACKLIST type. The JSON exports
 * either build a table by hand or serialize a cloned list through Gson with a Path adapter,
 * filtering connections by protocol and, in toJsonNotConnected, by whether ClientManager reports
 * an open session. updateServerUsageInfo changes the connection counters and per-user usage
 * records on the Connection objects themselves, the same array that createUsageUpdateTask hands to
 * a UsageUpdateTask. Subclasses supply delete, add, update and persistent.
 */
package com.privitra.gateway.connection;

import com.google.gson.GsonBuilder;
import com.privitra.TempFileCleaner;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.tools.JSON;
import com.privitra.usage.ServerUserUsageInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract Server List doing all the server list work
 * 
 *
 */
public abstract class AbstractServerList implements ServerListEnhInterface {
    public transient static Logger logger = Logger.getLogger(AbstractServerList.class.getName());

    /** format: {"connections":[{"id":"rdp1","server":"ubuGxx"...}...] } */
    public String type; // WHITELIST BLACKLIST
    /**
     * Nullable; isDisplay reads null as false, and a blacklist is never displayed whatever this
     * holds.
     */
    public Boolean display;
    /**
     * May be null, which the lookups and JSON exports treat as no connections.
     */
    public Connection[] connections;

    /**
     * Carried into the clone that toJson serializes.
     */
    public Long lastModified;

    @Override
    public void createUsageUpdateTask() {
    	  // Schedules a UsageUpdateTask built over the current connections array on the scheduler
    	  // that TempFileCleaner.scheduleCleanup() returns.
    	  TempFileCleaner.scheduleCleanup().addTask(new UsageUpdateTask(connections), 5000);
    }
    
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
    public boolean isAllowed(String name) {
        // A type other than WHITELIST or BLACKLIST, including null, allows every name.
        if (!isWhiteList() && !isBlackList()) {
            return true;
        }
        // The name may match a connection id or a server. For example, with a whitelist holding id
        // rdp1 on server ubuG01, both rdp1 and ubuG01 are allowed, and under a blacklist both are
        // refused.
        boolean f = (getConnectionByIdOrServer(name) != null);
        if (isWhiteList()) {
            return f;
        } else if (isBlackList()) {
            return !f;
        } else {
            return false;
        }
    }

    @Override
    public Connection getConnectionById(String id) {
        if (connections == null) {
            return null;
        }

        // Exact, case-sensitive match on id. The id argument must be non-null, since equals is
        // called on it.
        for (Connection c : connections) {
            if (id.equals(c.id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * may return empty list
     */
    @Override
    public List<Connection> getConnectionsByIds(List<String> ids) {
        // Always returns a new mutable list. Its order follows the connections array, not the ids
        // list, and an id with no connection is simply absent.
        List<Connection> ret = new ArrayList<Connection>();

        if (connections == null) {
            return ret;
        }

        for (Connection c : connections) {
            if (ids.contains(c.id)) {
                ret.add(c);
            }
        }
        return ret;
    }

    @Override
    public Connection getConnectionByIdOrServer(String name) {
        if (connections == null) {
            return null;
        }

        // Each connection is tested on id before server, so the first connection in array order
        // that matches either way wins.
        for (Connection c : connections) {
            if (name.equals(c.id)) {
                return c;
            }
            if (name.equals(c.server)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public boolean isDisplay() {
        if (isBlackList()) {
            return false;
        }
        if (display == null) {
            return false;
        }
        return display;
    }

    public String toJsonTable() {
        return toJsonTable(null);
    }

    public String toJsonTable(String protocol) {
        StringBuilder sb = new StringBuilder();

        // display and type are written without escaping, so a null display becomes the JSON
        // literal null and a null type the string "null".
        sb.append("{\"display\":" + display);
        sb.append(",\"type\":\"" + type);

        // column meta.
        sb.append("\",\"cols\":[");
        // Six column descriptors; every row below must emit its six cells in this same order.
        sb.append("{\"name\":\"id\"}");
        sb.append(",{\"name\":\"displayName\"}");
        sb.append(",{\"name\":\"server\"}");
        sb.append(",{\"name\":\"remoteProgram\"}");
        sb.append(",{\"name\":\"command\"}");
        sb.append(",{\"name\":\"groupyName\"}");
        sb.append("]");

        // data
        sb.append(",\"rows\":[");
        boolean first = true;
        if (connections != null) {
            for (Connection con : connections) {
                // Connections that supportProtocol rejects for the given protocol get no row;
                // toJsonTable() with no argument passes null here.
                if (!con.supportProtocol(protocol)) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                sb.append("[\"");
                sb.append(con.id);
                sb.append("\", \"");
                // A missing displayName falls back to the id.
                sb.append(con.displayName == null ? con.id : JSON.escape(con.displayName));
                sb.append("\", \"");
                sb.append(con.server);
                sb.append("\", \"");
                // Without rdp settings, the remoteProgram and command cells stay empty strings.
                if (con.rdp != null) {
                    sb.append(JSON.escape(con.rdp.remoteProgram));
                }
                sb.append("\", \"");
                if (con.rdp != null) {
                    sb.append(JSON.escape(con.rdp.command));
                }
                sb.append("\", \"");
                // A missing groupName also falls back to the id.
                sb.append(con.groupName == null ? con.id : JSON.escape(con.groupName));
                sb.append("\"]");
                first = false;
            }
        }
        sb.append("]"); // end rows
        sb.append("}"); // end
        return sb.toString();
    }

    /**
     * @return JSON of the server list without the connected servers
     */
    @Override
    public String toJsonNotConnected() {
        return toJsonNotConnected(null);
    }

    /**
     * @return JSON of the server list without the connected servers
     */
    @Override
    public String toJsonNotConnected(String protocol) {
        // Stays null and is returned as null if cloning fails, after the failure is logged.
        String ret = null;
        try {
            // Only the clone's connections field is reassigned below, so this object's own array
            // is left as it was.
            AbstractServerList list = (AbstractServerList) this.clone();

            // remove connected.
            List<Connection> lst = new ArrayList<Connection>();
            ClientManager cm = ClientManager.getInstance();
            
            for (int i = 0, count = connections == null ? 0 : connections.length; i < count; i++) {
                // A connection is skipped when ClientManager reports a session on it or it lacks
                // the requested protocol. The rest are added by reference, not copied.
                if (cm.hasSession(connections[i]) || !connections[i].supportProtocol(protocol)) {
                    continue;
                }
                lst.add(connections[i]);
            }
            list.connections = lst.toArray(new Connection[lst.size()]);
            // Serialized as JsonServerList, with Path values written through PathTypeAdapter and
            // HTML characters left unescaped.
            ret = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter()).disableHtmlEscaping().create().toJson(list,
                    JsonServerList.class);
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String toJson() {
        return toJson(null);
    }

    /**
     * @param protocol
     *            ssh,http rdp
     */
    @Override
    public String toJson(String protocol) {
        AbstractServerList list;
        try {
            // On a cloning failure this returns an empty string, unlike toJsonNotConnected, which
            // returns null.
            list = (AbstractServerList) clone();
        } catch (CloneNotSupportedException e) {
            logger.severe(e.getMessage());
            return "";
        }

        list.type = type;
        list.display = display;
        list.lastModified = lastModified;

        // make a copy;
        int cnt = connections == null ? 0 : connections.length;
        ArrayList<Connection> cl = new ArrayList<Connection>();
        for (int i = 0; i < cnt; i++) {
            if (connections[i].supportProtocol(protocol)) {
                // The edits below go to this clone. The entry in connections keeps its settings as
                // long as Connection.clone gives the copy its own protocol objects.
                Connection copy = (Connection) connections[i].clone();
                // remove rdp, ssh,vnc spec according to protocol.
                if (copy.rdp != null) {
                    // Only the block for the requested protocol survives, with its credentials
                    // blanked. For example, protocol "rdp" keeps rdp with empty username, password
                    // and domain and drops ssh, vnc and telnet. A connection kept under a null
                    // protocol loses all four blocks.
                    if ("rdp".equals(protocol)) {
                        copy.rdp.username = "";
                        copy.rdp.password = "";
                        copy.rdp.domain = "";

                    } else {
                        copy.rdp = null;
                    }
                }
                if (copy.ssh != null) {
                    if ("ssh".equals(protocol)) {
                        copy.ssh.password = "";
                        copy.ssh.username = "";
                    } else {
                        copy.ssh = null;
                    }
                }
                if (copy.vnc != null) {
                    if ("vnc".equals(protocol)) {
                        copy.vnc.password = "";
                    } else {
                        copy.vnc = null;
                    }
                }
                // The telnet block is kept unchanged for protocol "telnet" and dropped for any
                // other.
                if (copy.telnet != null) {
                    if (!"telnet".equals(protocol)) {
                        copy.telnet = null;
                    }
                }
                cl.add(copy);
            }
        }
        list.connections = cl.toArray(new Connection[cl.size()]);
        // Serialized against the AbstractServerList type, whereas toJsonNotConnected uses
        // JsonServerList.
        return new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter()).disableHtmlEscaping().create().toJson(list,
                AbstractServerList.class);
    }

    /**
     * 
     * @param protocol
     * @return
     */
    @Override
    public String[] getAllServers(String protocol) {
        String[] ret;
        // Returns the id of each connection in array order; the protocol argument takes no part.
        // connections must be non-null here.
        int len = connections.length;
        logger.fine("getAllServers, len " + len);
        ret = new String[len];
        for (int i = 0; i < len; i++) {
            ret[i] = connections[i].id;
        }

        return ret;
    }

    @Override
    public void updateServerUsageInfo(String userEmail, String serverID, long releaseDelay, boolean isConnection) {
        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.finer("AbstractServerList updateServerUsageInfo(): userEmail=" + userEmail + ", serverID=" + serverID + ", releaseDelay="
                    + releaseDelay + ", isConnection=" + isConnection);
        }
        // Connect path: the first connection whose server id matches, ignoring case, has its
        // counter raised, and the user's usage record is then refreshed or created.
        if (isConnection) {
            for (Connection connection : this.connections) {
                if (serverID != null && serverID.equalsIgnoreCase(connection.getServerID())) {
                    connection.increaseConnectionNumber();
                    // Without an email only the counter changes.
                    if (userEmail == null) {
                        break;
                    }

                    // update user usage
                    List<ServerUserUsageInfo> userUsages = connection.getUserUsages();
                    // An existing record for the email, matched ignoring case, takes the new
                    // release delay and has its disconnect time cleared, then the method returns.
                    for (ServerUserUsageInfo userUsage : userUsages) {
                        if (userEmail.equalsIgnoreCase(userUsage.getEmailAddress())) {
                            // user usage exists
                            userUsage.setReleaseDelay(releaseDelay);
                            userUsage.setDisconnectTime(null);
                            // job done
                            return;
                        }
                    }
                    // create new user usage
                    ServerUserUsageInfo userUsage = new ServerUserUsageInfo();
                    userUsage.setEmailAddress(userEmail);
                    userUsage.setReleaseDelay(releaseDelay);
                    // No record for this email yet, so a new one with the email and delay is
                    // attached to the connection.
                    connection.addUserUsages(userUsage);
                    break;
                }
            }
        } else {
            // Disconnect path: the counter of the first connection whose server id matches,
            // ignoring case, is lowered.
            for (Connection connection : this.connections) {
                if (serverID != null && serverID.equalsIgnoreCase(connection.getServerID())) {
                    connection.decreaseConnectionNumber();
                    if (userEmail == null) {
                        break;
                    }

                    List<ServerUserUsageInfo> userUsages = connection.getUserUsages();
                    for (Iterator<ServerUserUsageInfo> itr = userUsages.iterator(); itr.hasNext();) {
                        ServerUserUsageInfo userUsage = itr.next();
                        // A release delay of 0 removes the record at once. Any other delay keeps
                        // it, stamped with the current time in milliseconds as its disconnect
                        // time.
                        if (userEmail.equalsIgnoreCase(userUsage.getEmailAddress())) {
                            // check if there is the delay
                            if (userUsage.getReleaseDelay() == 0) {
                                itr.remove();
                            } else {
                                userUsage.setDisconnectTime(System.currentTimeMillis());
                            }
                            // job done
                            return;
                        }
                    }
                    // If the matching connection has no record for this email, the search still
                    // ends after the decrement.
                    break;
                }
            }
        }
    }

    /**
     * @param connid
     * @return
     */
    abstract public boolean delete(String connid) throws IOException;

    /**
     * Add a new connection.
     * 
     * @param c
     * @return
     * @throws IOException
     */
    abstract public boolean add(Connection c) throws IOException;

    /**
     * Update a connection.
     * 
     * @param c
     * @return
     * @throws IOException
     */
    abstract public boolean update(Connection c) throws IOException;

    /**
     * Persistent current connection to file.
     * 
     * @return
     */
    abstract public boolean persistent() throws IOException;

}
