/*
 * Builds HTTPS connections set up for the gateway's endpoints and interprets their JSON replies.
 * getUrlConnectionObject applies the custom hostname verifier and SSL socket factory from
 * AgSslProvider to the new connection and also as JVM-wide HttpsURLConnection defaults. It
 * registers a pre-transport task that reapplies those defaults just before connecting, and it adds
 * the JSON content type, the timeout and the session header. Replies use an envelope of
 * RESPONSE-STATUS and RESPONSE-DATA, which parseResultJsonFromResponse unwraps.
 */
package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.components.secure.AgSslProvider;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DefaultAppGatewayHttp implements AppGatewayHttp {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(DefaultAppGatewayHttp.class.getName());

    @Override
    public AppGatewayURLConnection getUrlConnectionObject(URL url,HttpMethod type) throws IOException {

        // The static defaults affect every HttpsURLConnection created afterwards in the JVM, not
        // just this one.
        setDefaultSSLValues();

        var urlConnection = new AppGatewayURLConnection(url,type);

        if (Objects.nonNull(AgSslProvider.getInstance().getCustomHostnameVerifier())) {
            urlConnection.setHostnameVerifier(AgSslProvider.getInstance().getCustomHostnameVerifier());
        }

        if (Objects.nonNull(AgSslProvider.getInstance().getCustomHttpSSLContext())) {
            urlConnection.setDefaultSSLSocketFactory(AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
            // Besides this connection's own factory, the default factory for all later
            // HttpsURLConnection instances is replaced too.
            HttpsURLConnection.setDefaultSSLSocketFactory(AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
        }

        // Reapplies the defaults when the request is actually sent, so they match AgSslProvider at
        // send time even if they changed after creation.
        urlConnection.setPreTransportTask(
                () -> {
                    setDefaultSSLValues();
                }
            );

        urlConnection.setRequestHeader("Content-Type", "application/json");
        urlConnection.setConnectTimeout(AgProps.HTTP_TRANSPORT_MAX_TIMEOUT);

        setAuthorizationHeaders(urlConnection);

        return urlConnection;
    }

    @Override
    public void setAuthorizationHeaders(AppGatewayURLConnection urlConnection) {
        // Without a session token, the request is sent with no session header.
        if (AgAuthProvider.getInstance().getSessionToken() == null) {
            return;
        }
        urlConnection.setRequestHeader(
            "session-secret-indentity",
            AgAuthProvider.getInstance().getSessionToken());
    }

    @Override
    public JSONObject parseResultJsonFromResponse(JSONObject responseJson) {
        
        // A true status returns the inner RESPONSE-DATA object, so {RESPONSE-STATUS:true,
        // RESPONSE-DATA:{x:1}} gives {x:1}. A false or missing status removes RESPONSE-DATA from
        // the passed object itself and returns that envelope. getBoolean throws JSONException when
        // the status is neither a boolean nor a true or false string.
        if (
            responseJson.has("RESPONSE-STATUS")
                && responseJson.getBoolean("RESPONSE-STATUS")
        ) {
            responseJson = responseJson.getJSONObject("RESPONSE-DATA");
        } else {
            responseJson.remove("RESPONSE-DATA");
            LOGGER.info("Error in request message :" + responseJson);
        }
        return responseJson;
    }

    @Override
    public String getFetchUrl(String activeHttpURL,Long workId,boolean isLoadedFromCache) {
        // For workId 42 loaded from cache, the pieces are the URL, ?requestType=,
        // fetchTaskDataJson, &, taskId, =, 42 and &reFetch=true. When the task is not loaded from
        // cache, the last piece is an empty string.
        return Helpers.Strings.append(
                    activeHttpURL,
                    "?requestType=",
                    "fetchTaskDataJson",
                    "&",
                    "taskId",
                    "=",
                    workId,
                    isLoadedFromCache ? "&reFetch=true" : "");
    }
    
    @Override
    public String getPostUrl(String activeHttpURL) {
        // The query is concatenated before append runs, so append receives a single argument.
        return Helpers.Strings.append(
                activeHttpURL
                    + "?requestType="
                    + "workResultUpdate");
    }

    protected void logResponseForDebug(JSONObject responseJson,Boolean printData) {

        // Does nothing unless debug logging is on.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }

        try {
            responseJson = new JSONObject(responseJson);
            // When printData is false, the payload is replaced with placeholder text so that only
            // the envelope is logged.
            if (!printData && responseJson.has("RESPONSE-DATA")) {
                responseJson.remove("RESPONSE-DATA");
                responseJson.put("RESPONSE-DATA", "Removed in debug print");
            }

            LOGGER.debug(
                responseJson.toString()
            );
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    protected void setDefaultSSLValues() {
        try {
            if (Objects.nonNull(AgSslProvider.getInstance().getCustomHostnameVerifier())) {
                HttpsURLConnection.setDefaultHostnameVerifier(AgSslProvider.getInstance().getCustomHostnameVerifier());
            }

            if (Objects.nonNull(AgSslProvider.getInstance().getCustomHttpSSLContext())) {
                HttpsURLConnection.setDefaultSSLSocketFactory(AgSslProvider.getInstance().getCustomHttpSSLContext().getSocketFactory());
            }
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }

    }

}
