/*
 * Opens a JNDI directory context to an Active Directory server and runs escaped account-name
 * searches against it. Instances come only from newActiveDictroyQuery, which sets the filter parts
 * that searchUser needs. The caller closes the context when done.
 */
package com.privitra.ldap;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPQuery {
    private InitialDirContext dirContext;
    private SearchControls searchCtls;
    private String searchBase;
    private String baseFilter = null;
    private String accountName = null;

    private static final Logger logger = Logger.getLogger(LDAPQuery.class.getName());

    /**
     * Port and transport follow security. Plain uses 389, SSL switches to 636 with the ssl
     * protocol, and TLS keeps 389 and upgrades the connection through ActiveDirectory.startTls.
     */
    private LDAPQuery(final String server, final String user, final String password, final String searchBase,
                      final String[] attributes, final ActiveDirectory.SecurityProtocols security) throws NamingException {
        final Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        String port = ":389";
        if (security != null && security == ActiveDirectory.SecurityProtocols.SSL) {
            port = ":636";
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // A port written in the server string wins over these defaults: "dc1:3268" gives url "dc1"
        // and port ":3268". The test is pos > 0, so a leading colon is not read as a port.
        final int pos = server.lastIndexOf(':');
        String url = server;
        if (pos > 0) {
            port = server.substring(pos);
            url = server.substring(0, pos);
        }
        env.put(Context.PROVIDER_URL, "LDAP://" + url + port);
        // TLS is StartTLS on the plain port: the context opens anonymously and binds with the
        // credentials once the connection is encrypted.
        env.put(Context.SECURITY_AUTHENTICATION, security == ActiveDirectory.SecurityProtocols.TLS ? "none" : "simple");
        if (user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }
        if (password != null) {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        this.searchBase = searchBase;

        logger.info("AD query, user:" + user + " searchBase:" + searchBase + " server:" + url + " port:" + port + " sec:" + security);

        if (security == ActiveDirectory.SecurityProtocols.TLS) {
            dirContext = ActiveDirectory.startTls(env);
        } else {
            dirContext = new InitialDirContext(env);
        }
        searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The attributes array decides which attributes each result carries, and searchBase is the
        // root of every subtree search.
        searchCtls.setReturningAttributes(attributes);
    }

    /**
     * With the factory's settings the filter becomes
     * "(&(objectCategory=Person)(objectClass=User)(samaccountname={0}))". The base filter has no
     * closing parenthesis, so the one appended here closes the AND. Naming errors go to the
     * caller.
     */
    public NamingEnumeration<SearchResult> searchUser(final String name) throws NamingException {
        // the name is passed as a filter argument so that it gets escaped
        String searchFilter = "(" + accountName + "={0})";
        if (baseFilter != null) {
            searchFilter = baseFilter + searchFilter + ")";
        }
        return dirContext.search(searchBase, searchFilter, new Object[]{name}, searchCtls);
    }

    public void close() {
        try {
            if (dirContext != null) {
                dirContext.close();
            }
        } catch (NamingException ignore) {
        }
    }

    public static LDAPQuery newActiveDictroyQuery(final String server, final String user, final String password,
                                                  final String searchBase, final String[] attributes,
                                                  final ActiveDirectory.SecurityProtocols security) throws NamingException {
        final LDAPQuery ldap = new LDAPQuery(server, user, password, searchBase, attributes, security);
        // Both fields must be set before searchUser is called; the private constructor leaves
        // accountName null.
        ldap.baseFilter = "(&(objectCategory=Person)(objectClass=User)";
        ldap.accountName = "samaccountname";
        return ldap;
    }
}
