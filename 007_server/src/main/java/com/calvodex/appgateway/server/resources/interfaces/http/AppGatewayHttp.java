/*
 * Contract for the gateway's HTTP layer: opening an AppGatewayURLConnection for a URL and method,
 * adding authorization headers to it, pulling the result JSON from a response, and building
 * per-module fetch and post URLs, the fetch one also taking a recovery point id and whether the
 * file is already present.
 */
package com.calvodex.appgateway.server.resources.interfaces.http;

import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.shared.constants.HttpMethod;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public interface AppGatewayHttp {

    void setAuthorizationHeaders(AppGatewayURLConnection conn);

    AppGatewayURLConnection getUrlConnectionObject(URL url, HttpMethod reqMethod) throws IOException;

    JSONObject parseResultJsonFromResponse(JSONObject response);

    String getFetchUrl(String moduleName, Long recoveryPointId, boolean isFileAlreadyPresent) throws Exception;

    String getPostUrl(String moduleName) throws Exception;
}
