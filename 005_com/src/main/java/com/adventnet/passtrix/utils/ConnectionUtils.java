package com.adventnet.passtrix.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

/**
 * Opens the HTTP(S) connections of the password actions, through the configured proxy when there is one.
 * The proxy details are [direct connection ("true"/"false"), proxy server, port, user, password], the
 * layout Office365PasswordActions reads: a proxy is used only when element 0 is "false".
 */
public class ConnectionUtils {

    private ConnectionUtils() {
    }

    public static HttpURLConnection getHTTPURLConnection(URL url, JSONArray proxyDetails) throws IOException {
        Proxy proxy = getProxy(proxyDetails);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        if (proxy != null && proxyDetails.length() > 3 && !proxyDetails.optString(3).isEmpty()) {
            String credentials = proxyDetails.optString(3) + ":" + proxyDetails.optString(4);
            connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    public static HttpsURLConnection getHTTPSURLConnection(URL url, JSONArray proxyDetails) throws IOException {
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Not an HTTPS URL: " + url);
        }
        return (HttpsURLConnection) getHTTPURLConnection(url, proxyDetails);
    }

    private static Proxy getProxy(JSONArray proxyDetails) {
        if (proxyDetails == null || proxyDetails.length() < 3 || !"false".equals(String.valueOf(proxyDetails.get(0)))) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.getString(1), Integer.parseInt(String.valueOf(proxyDetails.get(2)))));
    }
}
