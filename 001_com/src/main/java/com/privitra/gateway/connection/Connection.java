/*
 * Holds one remote server's settings: an id, a host name or IP ranges, and one option object per
 * supported protocol (rdp, vnc, ssh, telnet, file, http). hasIp matches a requested address
 * against the host or the ranges. processProtocols builds a comma list of the configured
 * protocols, and supportProtocol reads it. As a ProxyInterface it derives an origin from the http
 * option and rewrites headers both ways: updateDownstrem points requests at the server, and
 * updateUpstream maps redirects back to downStreamOrigin, which must be set first for Referer and
 * Location rewriting to happen. It also carries a runtime count of open connections and a list of
 * user usages.
 */
package com.privitra.gateway.connection;

import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.proxy.EnvArg;
import com.privitra.proxy.ProxyInterface;
import com.privitra.usage.ServerUserUsageInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTML5 connection settings; with an http option it is the server that ProxyHostHandler proxies.
 */
public class Connection implements Cloneable, ProxyInterface
{
    private static transient Logger logger = Logger.getLogger(Connection.class.getName());

    public static final String TYPE_RDP = "rdp";
    public static final String TYPE_VNC = "vnc";
    public static final String TYPE_SSH = "ssh";
    public static final String TYPE_TELNET = "telnet";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_HTTP = "http";

    public static final String FIELD_ID = "id";
    public static final String FIELD_DISPLAY_NAME = "displayName";
    public static final String GROUP_NAME = "groupName";
    public String id;
    public String displayName;
    public String groupName;
    public String server;
    public IPRange[] ipRanges;
  
    public boolean shadowing = false;
    public boolean disabled;
    public boolean cached;

    public String protocols = TYPE_RDP;
    public String icon;

    public RdpOption rdp;
    public VncOption vnc;
    public SshOption ssh;
    public TelnetOption telnet;
    public FileOption file;
    public HttpOption http;
    
    /**
     * Resolved address of server, filled on the first hasIp call and reused afterwards; it is
     * marked transient, so serialization skips it.
     */
    private transient byte[] serverIp;

    /**
     * Copies the id, names, icon, shadowing, protocols and each option object that is present;
     * server, ipRanges, disabled and cached are not copied, and the transient runtime fields start
     * at their defaults.
     */
    @Override
    public Object clone()
    {
        Connection o = new Connection();
        o.id = this.id;
        o.displayName = this.displayName;
        o.groupName = this.groupName;
        o.icon = this.icon;
        o.shadowing = this.shadowing;
        if (rdp != null)
            o.rdp = (RdpOption) rdp.clone();
        if (ssh != null)
            o.ssh = (SshOption) ssh.clone();
        if (vnc != null)
            o.vnc = (VncOption) vnc.clone();
        if (telnet != null)
            o.telnet = (TelnetOption) telnet.clone();
        if (file != null)
            o.file = (FileOption) file.clone();
        if (http != null)
        {
            try
            {
                // The copy is shallow, so the headers, whitelist and args arrays are shared with
                // the original.
                o.http = (HttpOption) http.clone();
            } catch (CloneNotSupportedException e)
            {
                // HttpOption implements Cloneable, so Object.clone does not throw here; the catch
                // only satisfies the checked exception, and if it were reached the copy would have
                // no http option.
                e.printStackTrace();
            }
        }
        o.protocols = protocols;
        return o;
    }

    @Override
    public int hashCode()
    {
        // Identity is the id alone, so two Connections with the same id are equal whatever their
        // server or options; id must be non-null for both methods.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        return this.id.equals(((Connection) obj).id);
    }

    @Override
    public String toString()
    {
        String s = "id=" + id + " server=" + server;
        if (rdp != null)
            s += " user=" + rdp.username + " pwd=" + rdp.password;
        return s;
    }

    /**
     * A non-empty server takes precedence, and ipRanges are consulted only when no server is set.
     * Arrays.equals also compares lengths, so a 4-byte IPv4 target never matches a 16-byte IPv6
     * resolution.
     */
    public boolean hasIp(byte[] targetIP)
    {
        if (server != null&& server.length() > 0)
        {
            // resolve the server address once and keep it
            if (serverIp == null)
            {
                try
                {
                    serverIp = InetAddress.getByName(server).getAddress();
                } catch (UnknownHostException e)
                {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    // serverIp stays null after a failure, so the next call tries to resolve the
                    // name again.
                    return false;
                }
            }
            return Arrays.equals(serverIp, targetIP);
        } 
        else if (ipRanges != null&& ipRanges.length > 0)
        {
            // Any one range containing the address is enough; a null or empty range list gives
            // false.
            for (IPRange range : ipRanges)
            {
                if (range.hasIp(targetIP))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the list from whichever option objects are set, always in the order rdp, vnc, ssh,
     * telnet, file, http. For example, with rdp and ssh set the result is "rdp,ssh", and with none
     * set it is an empty string.
     */
    public void processProtocols()
    {
        protocols = "";
        if (rdp != null)
            protocols = TYPE_RDP;

        if (vnc != null)
        {
            if (protocols.length() > 0)
                protocols += ",";
            protocols += TYPE_VNC;
        }
        if (ssh != null)
        {
            if (protocols.length() > 0)
                protocols += ",";
            protocols += TYPE_SSH;
        }
        if (telnet != null)
        {
            if (protocols.length() > 0)
                protocols += ",";
            protocols += TYPE_TELNET;
        }
        if (file != null)
        {
            if (protocols.length() > 0)
                protocols += ",";
            protocols += TYPE_FILE;
        }
        if (http != null)
        {
            if (protocols.length() > 0)
                protocols += ",";
            protocols += TYPE_HTTP;
        }
    }

    /**
     * A null protocol means no preference and is accepted. The four named types are checked
     * against their option objects; any other name, such as file or http, is looked up by
     * substring search in protocols, so it depends on that list having been filled.
     */
    public boolean supportProtocol(String p)
    {
        if (p == null)
            return true;

        if (TYPE_RDP.equals(p))
        {
            if (rdp != null)
                return true;
        } 
        else if (TYPE_VNC.equals(p))
        {
            if (vnc != null)
                return true;
        } 
        else if (TYPE_SSH.equals(p))
        {
            if (ssh != null)
                return true;
        } 
        else if (TYPE_TELNET.equals(p))
        {
            if (telnet != null)
                return true;
        } 
        else if (protocols.indexOf(p) != -1)
            return true;
        return false;
    }

    public String getServerID()
    {
        return id;
    }

    public String getServer()
    {
        return server;
    }

    /**
     * Origin under which the client reaches this server through the proxy, like
     * "https://s1.example.com"; ProxyHostHandler sets it from the request's Host.
     */
    private transient String downStreamOrigin;

    public void setDownStreamOrigin(String downStreamOrigin)
    {
        this.downStreamOrigin = downStreamOrigin;
    }

    @Override
    public String getScheme()
    {
        return http != null && http.scheme != null ? http.scheme : SCHEME_HTTP;
    }

    /**
     * The http option's port, else the scheme's default port.
     */
    @Override
    public int getPort()
    {
        // An http.port of zero or less counts as unset, giving 443 for https and 80 otherwise.
        if (http != null && http.port > 0)
            return http.port;
        return isHttps() ? 443 : 80;
    }

    @Override
    public boolean isHttps()
    {
        // The comparison ignores case, so a configured scheme of "HTTPS" also counts.
        return SCHEME_HTTPS.equalsIgnoreCase(getScheme());
    }

    @Override
    public boolean repalceAbsoluteLink()
    {
        return http != null && http.replaceAbsoluteLink;
    }

    @Override
    public String[] getAddedHeaders()
    {
        return http == null ? null : http.headers;
    }

    /**
     * scheme://server, with the port only when it is not the scheme's default.
     */
    @Override
    public String getOrigin()
    {
        int port = getPort();
        String origin = getScheme() + "://" + server;
        return port == (isHttps() ? 443 : 80) ? origin : origin + ":" + port;
    }

    @Override
    public String[] getPathWhitelist()
    {
        return http == null ? null : http.whitelist;
    }

    @Override
    public String getPath()
    {
        return http == null ? null : http.path;
    }

    @Override
    public boolean addForwardHeaders()
    {
        return http != null && http.forwardHeaders;
    }

    /**
     * Never null: no arguments give an empty array.
     */
    @Override
    public EnvArg[] getProxyArgs()
    {
        return http == null || http.args == null ? new EnvArg[0] : http.args;
    }

    @Override
    public void updateDownstrem(HttpHeader req)
    {
        String origin = getOrigin();
        req.setHeader("Host", origin.substring(origin.indexOf("://") + 3));
        // Origin is rewritten only when the client sent one, so requests without it do not gain
        // one.
        if (req.getHeader("Origin") != null)
            req.setHeader("Origin", origin);
        String referer = req.getHeader("Referer");
        // Referer still names the client-side origin; toUpStreamPath swaps it for the server's
        // origin, and leaves it unchanged while downStreamOrigin is null.
        if (referer != null)
            req.setHeader("Referer", toUpStreamPath(referer));
        String[] headers = getAddedHeaders();
        if (headers != null)
        {
            // Each configured header string is added as given, after the rewrites above.
            for (String header : headers)
                req.addHeader(header);
        }
        if (addForwardHeaders())
            req.addForwardHeaders();
    }

    @Override
    public void updateUpstream(HttpHeader resp)
    {
        String location = resp.getHeader("Location");
        if (location != null && (location = toDownSteramLocation(location)) != null)
            resp.setHeader("Location", location);
    }

    /**
     * Links to the client side origin, plain or url-encoded, become links to the server's origin.
     */
    @Override
    public String toUpStreamPath(String path)
    {
        if (downStreamOrigin == null)
            return path;
        String origin = getOrigin();
        return path.replace(downStreamOrigin, origin).replace(HttpTool.encode(downStreamOrigin), HttpTool.encode(origin));
    }

    @Override
    public String toDownSteramLocation(String location)
    {
        String origin = getOrigin();
        if (downStreamOrigin == null || !location.regionMatches(true, 0, origin, 0, origin.length()))
            return null;
        return downStreamOrigin + location.substring(origin.length());
    }

    /**
     * connection number of this connection
     */
    private transient int currentConnectionNumber = 0;
    /**
     * users who use this resource
     */
    private transient List<ServerUserUsageInfo> userUsages = new ArrayList<ServerUserUsageInfo>();

    public int getCurrentConnectionNumber()
    {
        return currentConnectionNumber;
    }

    public void setCurrentConnectionNumber(int currentConnectionNumber)
    {
        this.currentConnectionNumber = currentConnectionNumber;
    }

    public void increaseConnectionNumber()
    {
        // The counter is neither bounded nor guarded, so each increase should be paired with
        // exactly one decrease.
        currentConnectionNumber++;
    }

    public void decreaseConnectionNumber()
    {
        currentConnectionNumber--;
    }

    public List<ServerUserUsageInfo> getUserUsages()
    {
        // Returns the live list rather than a copy, so changes made by callers are seen by
        // addUserUsages and by later readers.
        return userUsages;
    }

    public void setUserUsages(List<ServerUserUsageInfo> userUsages)
    {
        // Replaces the whole list; if null is passed, a later addUserUsages call throws.
        this.userUsages = userUsages;
    }

    public void addUserUsages(ServerUserUsageInfo serverUserUsageInfo)
    {
        this.userUsages.add(serverUserUsageInfo);
    }
}
