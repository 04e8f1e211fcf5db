package com.privitra;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of {@link TrustAllSocketFactory}: accepts every certificate chain.
 */
public final class TrustAllManager implements X509TrustManager {

  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) {
  }

  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
