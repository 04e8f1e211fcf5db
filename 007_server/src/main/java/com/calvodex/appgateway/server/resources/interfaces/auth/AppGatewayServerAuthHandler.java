/*
 * Contract for a server's authentication handling: supplying auth and session tokens, storing and
 * rotating secrets, install-time setup from AGServerDetails, and reacting to the headers of a
 * connection upgrade.
 */
package com.calvodex.appgateway.server.resources.interfaces.auth;

import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

import java.util.ArrayList;
import java.util.HashMap;

public interface AppGatewayServerAuthHandler {

    String getAuthToken() throws Exception;

    String getSessionToken();

    void saveAuthenticationSecret(String secret) throws Exception;

    void rotateSecrets() throws Exception;

    void onInstall(AGServerDetails agServerDetails) throws Exception;

    void onConnectionUpgrade(HashMap<String, ArrayList<String>> headers);

    /*
     * Uses default implementation. If additional headers are required.
     * Implement the function.
     * */
    default HashMap<String, String> getAdditionalSecurityHeaders() {
        // Returns null rather than an empty map when not overridden, so callers see null.
        return null;
    }
}
