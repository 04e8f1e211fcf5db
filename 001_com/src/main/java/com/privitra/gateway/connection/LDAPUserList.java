/*
 * Authenticates users against an Active Directory or plain LDAP server described by a DataSource,
 * and hands back cached User objects. The constructor reads the server, domain, protocol, group
 * and attribute settings once. getUserByName with a password binds with the user's credentials,
 * attaches the servers the user may reach and, when groups are configured, rejects users outside
 * them. Server lists come either from all configured servers or, when a servers attribute is set,
 * from that directory attribute, which also adds an RDP Connection for each unknown name. Users
 * cannot be added, changed or removed here; only the AD password can be changed.
 */
package com.privitra.gateway.connection;

import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.ldap.ActiveDirectory;
import com.privitra.ldap.LDAP;
import com.privitra.tools.ArrayUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public class LDAPUserList extends AbstractUserList
{
    private String domainServer;
    private String domain;
    private ActiveDirectory.SecurityProtocols secProtocol;
    private String[] groups;
    /**
     * Holds one User per name, reused across logins so the servers and password set on it persist;
     * it is a ConcurrentHashMap, so access from several threads does not corrupt it.
     */
    private Map<String, User> users = new ConcurrentHashMap<String, User>();
    private boolean isActiveDirectory;
    private String serversAttribute;

    private static final Logger logger = Logger.getLogger(LDAPUserList.class.getName());
    /**
     * Defaults to true here; only an explicit transferCredential property turns it off.
     */
    private boolean transferCredential = true;

    public LDAPUserList(DataSource ad)
    {
        Map<String, String> p = ad.properties;
        this.domainServer = p.get(DataSource.SERVER);
        this.domain = p.get(DataSource.DOMAIN); 
        // A missing type counts as Active Directory; any other value, such as LDAP, takes the
        // plain LDAP path.
        this.isActiveDirectory = ad.type == null || DataSource.TYPE_ACTIVE_DIRECTORY.equalsIgnoreCase(ad.type);
        
        // LDAP.objecClass is static, so the list constructed last sets it for every LDAP lookup in
        // the process, including null when the property is absent.
        LDAP.objecClass = p.get(DataSource.OBJECTCLASS);
        serversAttribute = p.get(DataSource.SERVERS_ATTR);
        
        String transferCredentialStr = p.get(DataSource.TRANSFER_CREDENTIAL);
        if (transferCredentialStr != null)
            this.transferCredential = Boolean.parseBoolean(transferCredentialStr);
                
        String secProtocolStr = p.get(DataSource.SEC_PROTOCOL);
        if (secProtocolStr != null)
        {
            secProtocol = ActiveDirectory.SecurityProtocols.fromString(secProtocolStr);
        }        
        String groupStr=p.get(DataSource.GROUPS);
        if (groupStr != null && groupStr.length() > 0)
        {
            // This is a plain split on commas that keeps spaces, so "a, b" yields "a" and " b".
            this.groups = groupStr.split(",");
        } 
    }

    @Override
    public User getUserByName(String username)
    {
        // Creates the entry on the first lookup without asking the directory; authentication
        // happens only in the two-argument overload.
        User user = users.get(username);
        if (user == null)
        {
            user = new User();
            user.name = username;
            user.isDomainUser = true;
            user.domainServer = domainServer;
            user.transferCredential = this.transferCredential;
            users.put(username, user);
        }
        return user;
    }

    @Override
    public User getUserByName(String username, String password)
    {
        // a simple bind without a password is an anonymous bind and proves nothing
        if (password == null || password.length() == 0)
            return null;
        User user = null;
        ActiveDirectory context=null;
        // Without a servers attribute, the user is authenticated here and gets the full server
        // list; with one, the list comes from the directory instead.
        if (serversAttribute == null)
        {
            boolean authenticated; 
            if (isActiveDirectory)
            {
                try
                {
                    // Only reaching the next line counts as authenticated; any NamingException
                    // from getInstance counts as a failure.
                    context=ActiveDirectory.getInstance(username, password, domain, domainServer,secProtocol); 
                        authenticated=true;                    
                } catch (NamingException e)
                {
                    authenticated = false;
                }
            }
            else
            {
                authenticated = LDAP.verifyUser(username, password, domain, domainServer);
                // Plain LDAP opens the ActiveDirectory context only when a group check will need
                // its search result.
                if (authenticated && groups != null)
                {
                    try
                    {
                        context = ActiveDirectory.getInstance(username, password, domain, domainServer, secProtocol);
                    } catch (NamingException e)
                    {
                        authenticated = false;
                        logger.log(Level.SEVERE, "User:" + username, e);
                    }
                }
            }
            if (authenticated)
            {
                user = getUserByName(username);
                user.password = password;
                // An existing server list is kept, so servers set by an earlier login are not
                // reset.
                if (user.servers == null)
                    user.servers = (((ServerListEnhInterface) UserDataManager.getServerList()).getAllServers(null));
            }

        } else
        {
            try
            {
                if (groups != null)
                    context = ActiveDirectory.getInstance(username, password, domain, domainServer, secProtocol);
                // If this call or the context call throws, the catch below leaves user null; once
                // user has been set, a later failure still returns it.
                List<String> servers = ActiveDirectory.getUserMultiStr(username, password, domain, domainServer, serversAttribute,secProtocol); 
                user = getUserByName(username);
                user.password = password;
                int s = servers.size();
                if (s > 0)
                {                 
                    // if connection is not defined, add a new rdp connection
                    AbstractServerList sl = (AbstractServerList) UserDataManager.getServerList();    
                    if (sl instanceof JsonServerList)
                        ((JsonServerList) sl).enableLazySave();
                    for (int i = 0; i < s; i++)
                    {
                        String server = servers.get(i);
                        // Names already known as connection ids keep their configuration; only new
                        // ones get a default RDP entry on port 3389, whose id, display name and
                        // host are all the attribute value.
                        if (sl.getConnectionById(server) == null)
                        {     
                            Connection c = new Connection();
                            c.id = server;
                            c.displayName = server;
                            c.server = server;
                            c.protocols=Connection.TYPE_RDP;
                            c.icon="computer.png";
                            RdpOption rdp = new RdpOption();
                            rdp.port=3389;
                            c.rdp=rdp;
                            try
                            {
                                sl.add(c);
                            } catch (IOException e)
                            {
                                // A failed add is only logged, and the name still goes into
                                // user.servers.
                                logger.log(Level.WARNING,e.getMessage(),e);
                            }
                        }
                    }
                }
                
                // Replaces any earlier list on every login, so the attribute decides the servers;
                // an empty attribute gives an empty array.
                user.servers = servers.toArray(new String[s]);             
            } catch (Exception e)
            {
                logger.log(Level.SEVERE,"User:"+username,e);
            }
        }
        // With groups configured, a user without a directory search result is rejected, and so is
        // a non-member; the password expiry is recorded, but a failure reading it does not reject
        // the user.
        if (user!=null&&groups!=null)
        { 
           SearchResult search=context!=null?context.getUser():null;
           if (search!=null)
           {
               try
            {
                user.passwordExpires=ActiveDirectory.passwordExpires(search);
            } catch (NumberFormatException|NamingException e)
            {
                logger.log(Level.SEVERE,"AD passwrod expires",e);
            }
            if (groups!=null)
                try
            {
                if (!ActiveDirectory.memberOf(search, groups))
                {
                    logger.severe("User "+user.name+" is not a member of "+ArrayUtils.join(groups,","));
                    user=null;
                }
            } catch (NamingException e)
            {
                user=null;
                logger.log(Level.SEVERE,"AD memberOf",e);
            }
           }
           else 
               user=null;
        }
        return user;
    }

    @Override
    public boolean hasUsers()
    {
        return true;
    }

    @Override
    public void update(UserListInterface ul)
    {
        // Replacing the list throws, and add, update, delete and persistent all report false, so
        // users are never written back to the directory.
        throw new RuntimeException("Not supported");
    }

    @Override
    public void onLogin(User user)
    {
    }

    @Override
    public boolean delete(String username) throws IOException
    {
        return false;
    }

    @Override
    public boolean add(User user) throws IOException
    {
        return false;
    }

    @Override
    public boolean update(User user) throws IOException
    {
        return false;
    }

    @Override
    public boolean persistent() throws IOException
    {
        return false;
    }

    /**
     * Update AD user password
     */
    @Override
    public boolean updatePassword(User user,String newPassword) throws IOException
    {
        // Binds with the stored current password, so the user must first have logged in through
        // the password overload of getUserByName. A non-AD source returns false; on success the
        // cached User holds the new password.
        if (this.isActiveDirectory)
        {
            try
            {
                ActiveDirectory activeDirectory = ActiveDirectory.getInstance(user.name, user.password, domain,domainServer, secProtocol);
                activeDirectory.updatePassword(activeDirectory.user,newPassword,user.password);
                user.password = newPassword;
                return true;
            } catch (NamingException e)
            {
                throw new IOException(e);
            }
        }
        return false;
    }
}
