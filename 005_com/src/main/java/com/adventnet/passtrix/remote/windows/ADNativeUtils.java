/*
 * Exposes native routines for changing, verifying and managing Windows local and domain account
 * passwords, loaded from the ADNativeUtils library when the class is initialised, plus a JNDI
 * lookup of an LDAP entry's distinguished name. The native methods return Strings whose meaning
 * comes from the library. main is a command-line entry point for a single password change.
 */
package com.adventnet.passtrix.remote.windows;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Declarations of the native methods for AD and local password sync.
 *
 */
public class ADNativeUtils {

    private static Logger log = Logger.getLogger(ADNativeUtils.class.getName());

    static {
        // Any exception thrown while loading is logged and swallowed, so class initialisation
        // still completes.
        try {
            log.log(Level.SEVERE, "Going to load native library for AD and Local Password Sync");
            System.loadLibrary("ADNativeUtils");
            log.log(Level.FINE, "Successfully loaded the native library");
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    public static native String changeLocalPassword(String userName,
            String newPassword, String oldPassword, String oldSNCountryLoc);

    public static native String changeDomainPassword(String domainName, String userName,
            String newPassword, String oldPassword);

    public static native String isPasswordSync(String hostName, String userName,
            String encryptedPassword);

    public static native String isDomainPasswordSync(String domainName, String userName,
            String encryptedPassword);

    public static native String addRemoteUserAccount (String hostName, String domainName,
            String encryptedPassword, String userName, String isEnabled, String accountName);

    public static native String editRemoteUserAccount (String hostName, String domainName,
            String encryptedPassword, String userName, String isEnabled, String accountName);

    public static native String deleteRemoteUserAccount (String hostName, String domainName,
            String encryptedPassword, String userName);


    /**
     * Expects four arguments. With "local" first, they are user, new password and a value passed
     * as the last local argument, and a fixed old password is used. Otherwise the first argument
     * is the domain and the rest are user, new password and old password.
     */
    public static void main(String[] args) throws Exception {
		String domainPath = args[0];
		log.log(Level.INFO, "Going to change the password");
		if("local".equals(args[0])) {
			String loldPassword = "test";
			changeLocalPassword(args[1], args[2], loldPassword, args[3]);
		} else {
			changeDomainPassword(domainPath, args[1], args[2], args[3]);
		}
	}

	public static native String changeDomainPassword(String domainName, String userName, String newPassword, String oldPassword, Boolean status);

	public static native String isDomainPasswordSync(String domainName, String userName, String encryptedPassword,Boolean status);

    
    public static String getDistinguishedName(String username, String password, String baseDN, String host, int port, String searchCriteria) throws Exception {
    	String dn = null;
    	Hashtable<String, String> env = new Hashtable<String, String>();
		// Example: username admin with baseDN dc=corp,dc=local gives the principal
		// cn=admin,cn=Users,dc=corp,dc=local, so the binding account must sit in the Users
		// container.
		String securityPrincipal = "cn=" + username + ",cn=Users," + baseDN;
		String securityCredentials = password;
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host);
		env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
		env.put(Context.SECURITY_CREDENTIALS, securityCredentials);

		LdapContext context;
		try {
			context = new InitialLdapContext(env, null);
			log.log(Level.INFO, "Connection Success");
			String base = baseDN;
			String filter = searchCriteria;

			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = context.search(base,filter,controls);
			while(answer.hasMoreElements()) {
				SearchResult sr = (SearchResult)answer.next();	
				Attributes attribs = sr.getAttributes();
				NamingEnumeration en = attribs.getIDs();

				while(en.hasMore()){
					Attribute attrib = attribs.get((String)en.next());
					NamingEnumeration values = attrib.getAll();
					// Values of other attributes are skipped with next(); the first
					// distinguishedName value ends the whole search.
					while(values.hasMore()){
						if (attrib.getID().equals("distinguishedName")){
							dn = (String) values.next();
							return dn;
						}
						values.next();
					}
				}
			}
		} 
		catch(NamingException e){
			log.log(Level.SEVERE,"Problem retrieving RootDSE: " + e);
		}
		return dn;
    }
    
}
