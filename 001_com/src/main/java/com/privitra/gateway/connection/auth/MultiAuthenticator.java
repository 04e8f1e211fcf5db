package com.privitra.gateway.connection.auth;

import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.proxy.EnvArg;

import java.io.IOException;
import java.util.List;

/**
 * Enable the use of several authenticators
 * 
 * Try each authenticator in order. If any of them returns a DENIED result, stop processing and return DENIED. Otherwise, return the last result that is not
 * NULL or ACCEPTED, or ACCEPTED if there is none.
 */
public class MultiAuthenticator implements AuthInterface {

    private List<AuthInterface> authenticators;

    public MultiAuthenticator(List<AuthInterface> authenticators) {
        super();
        this.authenticators = authenticators;
    }

    @Override
    public AuthResponse request(String username, String password, String credential, String extra, AuthResponse lastResponse)
                    throws IOException {

        AuthResponse response = null;
        AuthResponse last = lastResponse;
        AuthResponse rst = null;
        // Each authenticator receives the most recent non-null response as lastResponse. This lets
        // a challenge-based authenticator see earlier state.
        for (AuthInterface auth : authenticators) {
            response = auth.request(username, password, credential, extra, last);
            // Null responses neither change the result nor replace the lastResponse passed on.
            if (response == null)
                continue;

            last = response;// last AuthResponse
            if (response.getType() != ResponseType.ACCEPTED)
                rst = response;// store return message
            if (response.getType() == ResponseType.DENIED)
                break;// return immediately;
        }

        // An empty list, or one where every response was ACCEPTED or null, yields ACCEPTED.
        if (rst == null)
            rst = new AuthResponse(ResponseType.ACCEPTED);

        return rst;
    }

    @Override
    public AuthResponse sendOneTimePassword(String oneTimePassword, AuthResponse lastResponse) throws IOException {
        // lastResponse must be non-null. The one-time password goes to each authenticator's own
        // one-time-password step; those without one (the directory authenticators) answer null and
        // are skipped, and the results combine as in request().
        AuthResponse rst = null;
        for (AuthInterface auth : authenticators) {
            AuthResponse response = auth.sendOneTimePassword(oneTimePassword, lastResponse);
            if (response == null)
                continue;
            if (response.getType() != ResponseType.ACCEPTED)
                rst = response;
            if (response.getType() == ResponseType.DENIED)
                break;
        }
        return rst == null ? new AuthResponse(ResponseType.ACCEPTED) : rst;
    }

    /**
     * Environment arguments are not forwarded; each wrapped authenticator keeps its own.
     */
    @Override
    public void setEnvArg(EnvArg[] envArgs) {
    }

    /**
     * True as soon as any wrapped authenticator says so.
     */
    @Override
    public boolean isDomainAuthenticator() {
        for (AuthInterface auth : authenticators) {
            if (auth.isDomainAuthenticator())
                return true;
        }
        return false;
    }

    @Override
    public boolean transferCredential() {
        for (AuthInterface auth : authenticators) {
            if (auth.transferCredential())
                return true;
        }

        return false;
    }

}
