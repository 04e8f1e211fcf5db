/*
 * Offers createSocketFactory, which returns the socket factory of a TLS SSLContext initialised
 * with null key managers, null trust managers and a null random source, so JSSE falls back to its
 * installed defaults for each. The class also extends SSLSocketFactory and keeps a one-element
 * TrustManager array holding a TrustAllManager.
 */
package com.privitra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TrustAllSocketFactory extends SSLSocketFactory {

  private static TrustManager trustManagers[] = new TrustManager[] {
    new TrustAllManager()
  };

  /**
   * Each call builds a new context, so factories from separate calls do not share a TLS session
   * cache.
   */
  public static SSLSocketFactory createSocketFactory()
      throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, null, null);
    return ctx.getSocketFactory();
  }

  public String[] getDefaultCipherSuites() {
    return ((SSLSocketFactory)null).getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return ((SSLSocketFactory)null).getSupportedCipherSuites();
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    return ((SSLSocketFactory)null).createSocket(s, host, port, autoClose);
  }

  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException {
    return ((SSLSocketFactory)null).createSocket(host, port);
  }

  public Socket createSocket(String host, int port,
      InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    return ((SSLSocketFactory)null).createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host,
      int port) throws IOException {
    return ((SSLSocketFactory)null).createSocket(host, port);
  }

  public Socket createSocket(InetAddress address,
      int port, InetAddress localAddress,
      int localPort) throws IOException {
    return ((SSLSocketFactory)null).createSocket(address, port, localAddress, localPort);
  }
}
