/*
 * Changes and checks directory passwords over JNDI LDAP using a simple bind. The two instance
 * methods wrap static methods that read connection settings from a JSONObject.
 * changePasswordForLdap binds as userDn/userPass and replaces the password attribute on the entry
 * named userName. verifyPasswordForLdap only binds and reads the userDn entry. ldapServerType
 * selects the attribute: quoted UTF-16LE bytes in unicodePwd by default, or a plain userPassword
 * string for OPENLDAP, NOVELDIRECTORY and ORACLEDIRECTORY.
 */
package com.adventnet.passtrix.actions;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.json.JSONObject;

public class LDAPPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(LDAPPasswordActions.class.getName());
    private final JSONObject ldapActionData;

    public LDAPPasswordActions(JSONObject ldapDataObj) {
        this.ldapActionData = ldapDataObj;
    }

    /**
     * Failures throw inside changePasswordForLdap, so every normal return here is true.
     */
    public boolean changePassword() throws NamingException {
            JSONObject resetResult= changePasswordForLdap(this.ldapActionData);
            return resetResult.getBoolean("isResetDone");
    }

    /**
     * Maps isSync to 1 or 2; since verifyPasswordForLdap throws on failure, a normal return is
     * always 1.
     */
    public int verifyPassword() throws NamingException {
        JSONObject verifyResult = verifyPasswordForLdap(this.ldapActionData);
        return verifyResult.getBoolean("isSync")? 1:2;
    }

    public static JSONObject changePasswordForLdap(JSONObject data) throws NamingException {
        JSONObject resetData = new JSONObject();
        String userDn = data.getString("userDn");
        String userPass = data.getString("userPass");
        String ldapURL = data.getString("ldapURL");
        String ldapServerType = data.getString("ldapServerType");
        String newPassword = data.getString("newPassword");
        String userName = data.getString("userName");


        // Optional here, since optString returns an empty string when the key is absent, and
        // matched ignoring case; verifyPasswordForLdap requires the key and matches "SSL" exactly.
        String connection = data.optString("connection");
        boolean isResetDone = false;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "SIMPLE");
        env.put(Context.SECURITY_PRINCIPAL, userDn);
        env.put(Context.SECURITY_CREDENTIALS, userPass);
        env.put(Context.PROVIDER_URL, ldapURL);

        if ("SSL".equalsIgnoreCase(connection)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // The logged copy has its credentials masked, so the bind password does not reach the log.
        Hashtable<String, String> env_clone = (Hashtable<String, String>) env.clone();
        env_clone.put(Context.SECURITY_CREDENTIALS, "#####");
        LOGGER.log(Level.INFO, "Cloned ENV : " + env_clone);
        LOGGER.log(Level.INFO, "ldap url : " + ldapURL);
        // The bind happens outside the try, so a failed bind reaches the caller as a
        // NamingException rather than a RuntimeException, and there is no context to close.
        DirContext ctx = new InitialDirContext(env);
        try {
            // Active Directory expects the quoted password encoded as UTF-16LE
            String newQuotedPassword = "\"" + newPassword + "\"";
            // Example: "ab" becomes "\"ab\"", four characters, giving 8 bytes.
            byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");

            String passAttribute = "unicodePwd";
            // Any other value, including an unknown one, keeps unicodePwd.
            if (ldapServerType.equals("OPENLDAP") || ldapServerType.equals("NOVELDIRECTORY") || ldapServerType.equals("ORACLEDIRECTORY")) {
                passAttribute = "userPassword";
            }
            LOGGER.log(Level.INFO, "passAttribute : " + passAttribute);

            ModificationItem[] mods = new ModificationItem[1];
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(passAttribute, newUnicodePassword));

            if (ldapServerType.equals("OPENLDAP") || ldapServerType.equals("NOVELDIRECTORY") || ldapServerType.equals("ORACLEDIRECTORY")) {
                // For these three types the byte-array item is overwritten with the plain string
                // value.
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(passAttribute, newPassword));
                LOGGER.log(Level.INFO, "Type = OPENLDAP | NOVELDIRECTORY | ORACLEDIRECTORY");
            }

            // REPLACE_ATTRIBUTE sets the attribute to this single value on the entry named by
            // userName.
            ctx.modifyAttributes(userName, mods);
            LOGGER.log(Level.INFO, "Modify Attribute completed");

            isResetDone = true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred while reseting the password " + ex);
            // Wrapping turns checked exceptions into unchecked ones, so isResetDone is never put
            // as false.
            throw new RuntimeException(ex);
        } finally {
            ctx.close();
        }

        resetData.put("isResetDone", isResetDone);
        return resetData;
    }


    /**
     * Verification succeeds when the bind works and the user's own entry can be read.
     */
    public static JSONObject verifyPasswordForLdap(JSONObject data) throws NamingException {
        JSONObject resultData = new JSONObject();

        String userDn = data.getString("userDn");
        String userPass = data.getString("userPass");
        String ldapUrl = data.getString("ldapURL");
        String connectionType = data.getString("connection");

        boolean isSync = false;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "SIMPLE");
        env.put(Context.SECURITY_PRINCIPAL, userDn);
        env.put(Context.SECURITY_CREDENTIALS, userPass);
        env.put(Context.PROVIDER_URL, ldapUrl);
        if ("SSL".equals(connectionType)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            // The returned attributes are discarded; only the absence of an exception matters.
            ctx.getAttributes(userDn);
            isSync = true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred while reseting the password " + ex);
            throw new RuntimeException(ex);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
        resultData.put("isSync", isSync);
        return resultData;
    }


}
