package com.privitra;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates TLS socket factories backed by the platform's default trust managers.
 */
public final class TlsSocketFactories {

    public static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context;
        (context = SSLContext.getInstance("TLS")).init(null, null, null);
        return context.getSocketFactory();
    }
}
