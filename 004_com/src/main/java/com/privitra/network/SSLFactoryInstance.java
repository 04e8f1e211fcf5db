/*
 * Provides an SSLSocketFactory that passes every cipher-suite query and socket creation to an
 * inner factory built from a newly initialised SSLContext. The constructor builds that inner
 * factory through the no-argument get, which asks for the "TLS" protocol. The static get methods
 * can also be called on their own to obtain a plain factory for any protocol name that SSLContext
 * accepts.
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

public class SSLFactoryInstance extends SSLSocketFactory
{

	/**
	 * Set once in the constructor; every overridden method delegates to it.
	 */
	private SSLSocketFactory socketFactory;
	public SSLFactoryInstance()
	{
		// Creation errors are caught and printed rather than passed to the caller.
		try
		{
			socketFactory = get();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return socketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes s.
		return socketFactory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return socketFactory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Returns an SSLSocketFactory for TLS using the platform's default
	 * certificate validation.
	 * 
	 * @return the socket factory
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLSocketFactory get() throws NoSuchAlgorithmException, KeyManagementException
	{
		return get("TLS");
	}

	/**
	 * Returns an SSLSocketFactory with the specified protocol, using the
	 * platform's default certificate validation.
	 * 
	 * @return the socket factory
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static SSLSocketFactory get(String protocol) throws NoSuchAlgorithmException, KeyManagementException
	{
		// Use the default trust managers
		SSLContext context = SSLContext.getInstance(protocol);
		// Null key managers mean no client certificate is offered, null trust managers select the
		// default trust store, and a null random source selects the default SecureRandom.
		context.init(null, null, null);
		SSLSocketFactory sf = context.getSocketFactory();
		return sf;
	}
}
