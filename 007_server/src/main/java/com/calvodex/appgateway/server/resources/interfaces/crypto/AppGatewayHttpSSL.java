/*
 * Contract supplying a custom SSLContext, TrustManager and HostnameVerifier for an
 * implementation's HTTPS connections.
 */
package com.calvodex.appgateway.server.resources.interfaces.crypto;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public interface AppGatewayHttpSSL {

    SSLContext getCustomHttpSSLContext();

    TrustManager getCustomTrustManager();

    HostnameVerifier getCustomHostnameVerifier();
}
