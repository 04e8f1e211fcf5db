/*
 * Wraps a TLS socket factory built from a fresh SSLContext and passes each SSLSocketFactory call
 * unchanged to it. The constructor builds that delegate once through get(), which asks for the
 * "TLS" protocol. get(protocol) initializes the context with only the JSSE defaults.
 */
package com.privitra.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactoryInstance extends SSLSocketFactory {

	/**
	 * Delegate for every override below; it is set once in the constructor and never reassigned.
	 */
	private SSLSocketFactory socketFactory;

	public SSLFactoryInstance() {
		try {
			this.socketFactory = get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Get a TLS socket factory using the platform's default trusted certificates.
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLSocketFactory get() throws NoSuchAlgorithmException, KeyManagementException {
		return get("TLS");
	}

	public static SSLSocketFactory get(String protocol) throws NoSuchAlgorithmException, KeyManagementException {

		SSLContext ctx = SSLContext.getInstance(protocol);
		// Null arguments make SSLContext use the default key managers, default trust managers and
		// default SecureRandom; without init, getSocketFactory throws IllegalStateException.
		ctx.init(null, null, null);
		return ctx.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return this.socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.socketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the given one.
		return this.socketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return this.socketFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.socketFactory.createSocket(address, port, localAddress, localPort);
	}
}
