/*
 * Opens a blocking TCP connection to a host and port, optionally wrapped in TLS, and exposes
 * buffered input and output streams. Two connections are equal when their host, port and mode
 * match.
 */
package com.privitra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ServerConnection {
  /**
   * Always the plain TCP socket. With ssl, the streams come from the TLS socket layered on top of
   * it, so traffic must go through input and output.
   */
  public Socket socket;

  public String host;
  public int port;
  private int mode;

  private String name;
  private int counter;
  public BufferedInputStream input;
  public BufferedOutputStream output;

  public ServerConnection(final String host, final int port, boolean ssl)
      throws IOException, KeyManagementException, NoSuchAlgorithmException {
    this(host, port, 0, ssl);
  }

  private ServerConnection(final String host, final int port,
      final int mode, boolean ssl)
      throws IOException, KeyManagementException, NoSuchAlgorithmException {
    this.host = host;
    this.port = port;
    this.mode = 0;
    this.name = null;
    this.counter = 0;

    socket = new Socket();
    // Disables Nagle batching, turns on TCP keep-alive, and makes close block for up to 5 seconds
    // while unsent data is flushed.
    socket.setTcpNoDelay(true);
    socket.setKeepAlive(true);
    socket.setSoLinger(true, 5);
    // A timeout of 0 waits without limit for the connection to be established.
    socket.connect(new InetSocketAddress(host, port), 0);
    if (ssl) {
      SSLSocketFactory ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
      // Wraps the already connected socket; with autoClose set to true, closing the TLS socket
      // also closes the plain socket.
      SSLSocket s = (SSLSocket)ssf.createSocket(
              socket, host, socket.getPort(), true);
      SSLParameters params = s.getSSLParameters();
      // HTTPS endpoint identification makes the handshake check that the server certificate
      // matches host; the handshake runs on the first read or write.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      s.setSSLParameters(params);

      input = new BufferedInputStream(s.getInputStream());
      output = new BufferedOutputStream(s.getOutputStream());
    } else {
      input = new BufferedInputStream(socket.getInputStream());
      output = new BufferedOutputStream(socket.getOutputStream());
    }
  }

  @Override
  public final boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (!(other instanceof ServerConnection)) {
      return false;
    }
    final ServerConnection object = (ServerConnection)other;
    if ((this.host.equals(object.host))
        && (this.port == object.port)
        && (this.mode == object.mode)) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Combines the same three fields as equals. For example, host hash h, port 443 and mode 0 give
    // (h*31+443)*31.
    return (this.host.hashCode() * 31 + this.port) * 31 + this.mode;
  }
}
