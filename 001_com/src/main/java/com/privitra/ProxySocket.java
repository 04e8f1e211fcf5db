package com.privitra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Connection from the proxy to a proxied server, TLS on top when the server is https.
 */
public class ProxySocket {

	public final BufferedInputStream inputStream;
	public final BufferedOutputStream outputStream;

	/**
	 * @param timeOut connect timeout in milliseconds, 0 waits without limit
	 */
	public ProxySocket(String host, int port, int timeOut, boolean https)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Socket socket = new Socket();
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		socket.connect(new InetSocketAddress(host, port), timeOut);
		if (https) {
			socket = TlsSocketFactories.createSocketFactory().createSocket(socket, host, port, true);
		}
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());
	}
}
