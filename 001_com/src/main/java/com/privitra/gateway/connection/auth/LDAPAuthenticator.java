/*
 * Verifies a username and password against an LDAP server with a single LDAP.verifyUser call using
 * the configured domain, mapping true to ACCEPTED and false to DENIED. Environment arguments set
 * through setEnvArg can first replace the name or password. It has no one-time-password step,
 * answering null, and reports itself as a domain authenticator that transfers credentials.
 */
package com.privitra.gateway.connection.auth;

import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.gateway.connection.LDAPOption;
import com.privitra.gateway.connection.User;
import com.privitra.ldap.LDAP;
import com.privitra.proxy.EnvArg;

import java.io.IOException;

/**
 * LDAP authenticator.
 * 
 * 
 */
public class LDAPAuthenticator implements AuthInterface {

    private String server;
    private LDAPOption option;
    private EnvArg[] envArgs;

    public LDAPAuthenticator(String server, LDAPOption option) {
        super();
        this.server = server;
        this.option = option;
    }

    @Override
    public AuthResponse request(String username, String password, String appPassword, String oneTimePassword, AuthResponse lastResponse) throws IOException {
        if (envArgs != null) {
            User user = AuthInterface.applyEnvArgs(username, password, oneTimePassword, envArgs);
            if (user.name != null)
                username = user.name;
            if (user.password != null)
                password = user.password;
            if (user.token != null) {
                oneTimePassword = user.token;
            }
        }

        // Only the domain is taken from the option. The response carries no state, message or
        // return value, so a repeated call starts fresh.
        boolean verified = LDAP.verifyUser(username, password, option.domain, server);
        return new AuthResponse(verified ? ResponseType.ACCEPTED : ResponseType.DENIED);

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
        return true;
    }

    @Override
    public boolean transferCredential() {
        return true;
    }
}
