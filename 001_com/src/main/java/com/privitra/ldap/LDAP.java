/*
 * Checks directory credentials and lists Active Directory person entries over JNDI. Each LDAP
 * instance owns one DirContext, opened in the constructor with the given bind identity, or
 * anonymously when user and password are null; close releases it. verifyUser combines two
 * instances. An anonymous one resolves the account name to a distinguished name through hasUser
 * and searchUser, then a second one binds as that name with the password, and only a successful
 * bind returns true. getAllUsers walks a container tree recursively through listSubContext and
 * collects one ADUser per person entry.
 */
package com.privitra.ldap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAP {
    /**
     * Opened once in the constructor and shared by every search and listing on this instance until
     * close.
     */
    private DirContext dirContext;
    private SearchControls searchCtls;

    /**
     * When set, hasUser runs a single search instead of its chain of retries; because it is
     * static, the setting affects every instance.
     */
    public static String objecClass = null;
    private String[] returnAttributes = {"sn", "givenName", "cn", "mail", "description", "uid"};
    /**
     * Search base built from the domain, e.g. "DC=EXAMPLE,DC=COM"; it is empty when domain is
     * null.
     */
    private String domainBase;

    private static final Logger logger = Logger.getLogger(LDAP.class.getName());

    public LDAP(final String user, final String password, final String domain, final String server) throws NamingException {
        final String host = server == null ? domain : server;
        domainBase = getDomainBase(domain);

        final Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, "LDAP://" + host);
        // Leaving out principal and credentials gives an anonymous bind, which verifyUser uses for
        // its lookup.
        if (user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }
        if (password != null) {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        // Connecting and binding happen here, so bad credentials or an unreachable host surface as
        // a NamingException from the constructor.
        dirContext = new InitialDirContext(env);
        searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(returnAttributes);
    }

    /**
     * Searches the whole subtree under domainBase for entries whose uid equals the user. After
     * logging, it returns null instead of throwing when the search fails.
     */
    public NamingEnumeration<SearchResult> searchUser(final String user, final String objectClassName) {
        // the user name is passed as a filter argument so that it gets escaped
        final String searchFilter = "(uid={0})";

        try {
            return dirContext.search(domainBase, searchFilter, new Object[]{user}, searchCtls);
        } catch (NamingException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the full distinguished name of the first matching entry, or null when nothing
     * matches or a naming error occurs. Without objecClass it repeats the search up to twice more
     * while the previous result was null or empty.
     */
    private String hasUser(final String user) {
        NamingEnumeration<SearchResult> search = null;
        try {
            if (objecClass != null) {
                search = searchUser(user, objecClass);
            } else {
                search = searchUser(user, "OrganizationalPerson");
                if (search == null || !search.hasMore()) {
                    logger.info("searching OrganizationalRole");
                    search = searchUser(user, "OrganizationalRole");
                    if (search == null || !search.hasMore()) {
                        logger.info("searching OrganizationalUnit");
                        search = searchUser(user, "OrganizationalUnit");
                    }
                }
            }
            // Only the first result is used; any further matches are ignored.
            if (search != null && search.hasMore()) {
                final SearchResult next = search.next();
                return next.getNameInNamespace();
            }
        } catch (NamingException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    public static boolean verifyUser(String user, final String password, String domain, final String server) {
        int i;
        if ((i = user.indexOf("\\")) > 0 && (domain == null || domain.length() == 0)) {
            domain = user.substring(0, i);
            user = user.substring(i + 1);
        }
        try {
            // The lookup context is closed once the search is done.
            final LDAP lookup = new LDAP(null, null, domain, server);
            final String account;
            try {
                account = lookup.hasUser(user);
            } finally {
                lookup.close();
            }
            if (account == null) {
                return false;
            }
            // a simple bind without a password is an anonymous bind and proves nothing
            if (password == null || password.length() == 0) {
                return false;
            }
            // The bind as the found distinguished name happens in the constructor; a wrong
            // password makes it throw, and the catch below returns false. The context is closed at
            // once because only the outcome of the bind matters.
            new LDAP(account, password, domain, server).close();
            return true;
        } catch (NamingException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Any error while closing is swallowed, so close can run in finally blocks without hiding the
     * exception already in flight.
     */
    public void close() {
        try {
            if (dirContext != null) {
                dirContext.close();
            }
        } catch (NamingException ignore) {
        }
    }

    /**
     * Turns a dotted domain into upper-case DC components. Trace for "example.com": the characters
     * before the dot give "DC=EXAMPLE". The dot appends ",DC=" plus the next character C and skips
     * past it. Then O and M follow, giving "DC=EXAMPLE,DC=COM".
     */
    private static String getDomainBase(final String domain) {
        if (domain == null) {
            return "";
        }

        final char[] chars = domain.toUpperCase().toCharArray();
        String base = "DC=";
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '.') {
                base += ",DC=" + chars[++i];
            } else {
                base += chars[i];
            }
        }
        return base;
    }

    /**
     * A null or blank orgNode starts at the CN=Users container, otherwise at the named ou. For
     * orgNode "Sales" and domain "example.com" the start is "ou=Sales,DC=EXAMPLE,DC=COM". Listing
     * errors at any level propagate to the caller.
     */
    public List<ADUser> getAllUsers(final boolean dontGetDisabled, final String orgNode) throws NamingException {
        String node = orgNode;
        if (node == null || node.trim().length() == 0) {
            node = "CN=Users,";
        } else {
            node = "ou=" + orgNode + ",";
        }
        final List<ADUser> results = new ArrayList<ADUser>();
        listSubContext(dirContext, node + domainBase, results, dontGetDisabled);
        return results;
    }

    /**
     * Depth-first walk: a child whose objectcategory value lacks "CN=Person" is treated as a
     * container and descended into. Each person entry becomes one ADUser appended to results.
     * Names from list are relative, so the full name is built as child name, a comma, then node.
     */
    private void listSubContext(DirContext dirContext, final String node, List<ADUser> results, final boolean dontGetDisabled) throws NamingException {
        final String[] attr = {"memberOf", "userAccountControl", "mail", "name", "sAMAccountName"};
        NamingEnumeration<NameClassPair> enumeration = dirContext.list(node);
        while (enumeration.hasMore()) {
            String name = enumeration.next().getName();
            Attributes cur = dirContext.getAttributes(name + "," + node, new String[]{"objectcategory"});
            if (cur.get("objectcategory").toString().indexOf("CN=Person") == -1) {
                listSubContext(dirContext, name + "," + node, results, dontGetDisabled);
                continue;
            }
            final ADUser adUser = new ADUser();
            try {
                final Attributes attributes = dirContext.getAttributes(name + "," + node, attr);
                final Attribute attribute = attributes.get("memberOf");
                final Attribute userAccountControl = attributes.get("userAccountControl");
                final Attribute mail = attributes.get("mail");
                final Attribute cn = attributes.get("name");
                final Attribute sam = attributes.get("sAMAccountName");

                // For multi-valued attributes these loops keep only the last value.
                if (sam != null) {
                    for (int i = 0; i < sam.size(); i++) {
                        adUser.account = (String) sam.get(i);
                    }
                }

                if (attribute != null) {
                    for (int i = 0; i < attribute.size(); i++) {
                        adUser.groups.add((String) attribute.get(i));
                    }
                }

                // Bit value 2 of userAccountControl is the account-disabled flag: 512 sets
                // enabled, while 514 (512 + 2) leaves enabled untouched.
                if (userAccountControl != null) {
                    final long l = Long.parseLong(userAccountControl.get(0).toString());
                    if ((l & 2) == 0) {
                        adUser.enabled = true;
                    }
                }

                if (mail != null) {
                    for (int i = 0; i < mail.size(); i++) {
                        adUser.email = (String) mail.get(i);
                    }
                }

                if (cn != null) {
                    for (int i = 0; i < cn.size(); i++) {
                        adUser.name = (String) cn.get(i);
                    }
                }
            } catch (NamingException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            // A failure while reading attributes is logged, and the user is still added with
            // whatever was filled in, unless dontGetDisabled is set and enabled is not true.
            if (dontGetDisabled && !adUser.enabled) {
                continue;
            }
            results.add(adUser);
        }
    }
}
