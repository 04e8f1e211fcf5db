/*
 * Authenticates a user against Active Directory by binding with the user's own credentials, using
 * the configured domain and security protocol. It can then read a configured multi-valued
 * attribute listing servers and attach it to the accepted response, and it can require membership
 * in the configured groups. Environment arguments set through setEnvArg may replace the name or
 * password before the bind. Any NamingException along the way ends the request as DENIED.
 */
package com.privitra.gateway.connection.auth;

import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.gateway.connection.LDAPOption;
import com.privitra.gateway.connection.User;
import com.privitra.ldap.ActiveDirectory;
import com.privitra.ldap.ActiveDirectory.SecurityProtocols;
import com.privitra.proxy.EnvArg;
import com.privitra.tools.ArrayUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Active Directory authenticator.
 * 
 */
public class ActiveDirectoryAuthenticator implements AuthInterface {

    private String server;
    private LDAPOption option;
    /**
     * Split from option.groups on commas with no trimming, so "a, b" yields "a" and " b". It stays
     * null when option.groups is null or empty, and then request skips the membership check.
     */
    private String[] groups; // no group limits if null
    /**
     * Null until setEnvArg is called. When set, request passes the incoming credentials through
     * AuthInterface.applyEnvArgs before binding.
     */
    private EnvArg[] envArgs;

    private static final Logger logger = Logger.getLogger(ActiveDirectoryAuthenticator.class.getName());

    public ActiveDirectoryAuthenticator(String server, LDAPOption option) {
        super();
        this.server = server;
        this.option = option;
        String g;
        if ((g = option.groups) != null && g.length() > 0)
            this.groups = g.split(",");
    }

    @Override
    public AuthResponse request(String username, String password, String appPassword, String oneTimePassword, AuthResponse lastResponse) throws IOException {
        if (envArgs != null) {
            User user = AuthInterface.applyEnvArgs(username, password, oneTimePassword, envArgs);
            // Each non-null field of the returned User replaces its argument, so an env arg can
            // override the name alone and keep the caller's password.
            if (user.name != null)
                username = user.name;
            if (user.password != null)
                password = user.password;
            if (user.token != null) {
                oneTimePassword = user.token;
            }
        }

        logger.info("Active Directory authentication, user:" + username + "@" + server);

        ActiveDirectory ad = null;
        AuthResponse resp;

        try {
            // A successful getInstance is the only thing that makes the response ACCEPTED. The
            // later attribute and group steps can only replace it with a new DENIED response. The
            // secProtocol string is turned into an enum here.
            ad = ActiveDirectory.getInstance(username, password, option.domain, server, //
                            option.serversAttribute, SecurityProtocols.fromString(option.secProtocol));
            resp = new AuthResponse(ResponseType.ACCEPTED);
        } catch (NamingException e) {
            logger.log(Level.SEVERE, "Active Directory authentication failed for user:" + username + "@" + server, e);
            return new AuthResponse(ResponseType.DENIED);
        }

        if (option.serversAttribute != null) {
            try {
                // Runs only when a servers attribute is configured. Its values are read for the
                // bound user and attached as a String array return value, so two values give a
                // two-element array.
                List<String> list = ad.getMultiStr(option.serversAttribute);
                String[] servers = new String[list.size()];
                servers = list.toArray(servers);
                if (logger.isLoggable(Level.FINE))
                    logger.fine("User " + username + " has " + Arrays.toString(servers) + " from " + option.serversAttribute);

                resp.setReturnValue(servers);
            } catch (NamingException e) {
                logger.log(Level.SEVERE, "Active Directory authentication failed for user:" + username + "@" + server, e);
                return new AuthResponse(ResponseType.DENIED);
            }
        }

        if (groups != null) {
            // The user's search entry from the bind is what memberOf checks against the configured
            // group names.
            SearchResult sr = ad.getUser();

            boolean check;
            try {
                // A false result and a lookup error both end as DENIED, each with its own log
                // entry.
                check = ActiveDirectory.memberOf(sr, groups);
                if (!check) {
                    logger.severe("User " + username + " is not a member of " + ArrayUtils.join(groups, ","));
                    return new AuthResponse(ResponseType.DENIED);
                }
            } catch (NamingException e) {
                logger.log(Level.SEVERE, "AD memberOf", e);
                return new AuthResponse(ResponseType.DENIED);
            }

        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Active Directory authentication succeeded for user:" + username + "@" + server + " is " + resp.getType());
        }

        if (ad != null)
            ad.close();

        return resp;

    }

    @Override
    public AuthResponse sendOneTimePassword(String oneTimePassword, AuthResponse lastResponse) throws IOException {
        return null;
    }

    @Override
    public void setEnvArg(EnvArg[] envArgs) {
        this.envArgs = envArgs;

    }

    @Override
    public boolean isDomainAuthenticator() {
        // Reported as a domain authenticator that passes credentials on; MultiAuthenticator
        // answers true if any member does.
        return true;
    }

    @Override
    public boolean transferCredential() {
        return true;
    }
}
