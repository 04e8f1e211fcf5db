package com.calvodex.appgateway.shared.dataobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Install details of this gateway: the primary server's URLs (host:port, no scheme), the servlet
 * paths, the one-time token and the values typed into the installer windows.
 */
public class AGServerDetails {

    private String remotePrimaryHostHttpUrl = "";
    private String remotePrimaryHostWssUrl = "";
    private String remoteSecondaryHostHttpUrls = "";
    private String remoteSecondaryHostWssUrls = "";
    private String httpPath = "";
    private String wssPath = "";
    private String oneTimeToken = "";
    private String gatewayUniqueIdentifier = "";
    private String hostName = "";
    private Long httpPort;
    private Long wssPort;

    /**
     * The install file holds a Base64 encoded JSON object with the keys named as the getters below.
     *
     * @throws IllegalArgumentException if the text is not such a string
     */
    public static AGServerDetails parseConfigurationString(String configuration) {
        JSONObject json;
        try {
            json = new JSONObject(new String(Base64.getDecoder().decode(configuration.trim()), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Invalid configuration string", exception);
        }
        if (!json.has("remotePrimaryHostHttpUrl") || !json.has("remotePrimaryHostWssUrl")) {
            throw new IllegalArgumentException("The configuration has no primary server");
        }
        AGServerDetails details = new AGServerDetails();
        details.remotePrimaryHostHttpUrl = json.getString("remotePrimaryHostHttpUrl");
        details.remotePrimaryHostWssUrl = json.getString("remotePrimaryHostWssUrl");
        details.remoteSecondaryHostHttpUrls = json.optString("remoteSecondaryHostHttpUrls");
        details.remoteSecondaryHostWssUrls = json.optString("remoteSecondaryHostWssUrls");
        details.httpPath = json.optString("httpPath", "applicationgateway");
        details.wssPath = json.optString("wssPath", "applicationgatewaysocket");
        details.oneTimeToken = json.optString("oneTimeToken");
        details.gatewayUniqueIdentifier = json.optString("gatewayUniqueIdentifier");
        return details;
    }

    public String remotePrimaryHostHttpUrl() {
        return remotePrimaryHostHttpUrl;
    }

    public String remotePrimaryHostWssUrl() {
        return remotePrimaryHostWssUrl;
    }

    public String remoteSecondaryHostHttpUrls() {
        return remoteSecondaryHostHttpUrls;
    }

    public String remoteSecondaryHostWssUrls() {
        return remoteSecondaryHostWssUrls;
    }

    public String httpPath() {
        return httpPath;
    }

    public String wssPath() {
        return wssPath;
    }

    public String oneTimeToken() {
        return oneTimeToken;
    }

    public String getGatewayUniqueIdentifier() {
        return gatewayUniqueIdentifier;
    }

    public String hostName() {
        return hostName;
    }

    public AGServerDetails setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Long getHttpPort() {
        return httpPort;
    }

    public AGServerDetails setHttpPort(Long httpPort) {
        this.httpPort = httpPort;
        return this;
    }

    public Long getWssport() {
        return wssPort;
    }

    public AGServerDetails setWssPort(Long wssPort) {
        this.wssPort = wssPort;
        return this;
    }
}
