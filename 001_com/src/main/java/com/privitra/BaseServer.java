/*
 * Runs a blocking TCP or TLS accept loop on one port and hands each accepted socket to a subclass
 * through onNewClient. The setters only store settings, so call them before run(), which reads
 * them when it builds the server socket. run() opens the socket and logs a start page. It then
 * accepts clients on its own thread until stop() clears the running flag and closes the socket.
 * onNewClient runs on that same thread, so a subclass that blocks in it holds up every later
 * accept.
 */
package com.privitra;

import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.Variable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Provide a http/https socket server; Each new socket client will
 * call onNewClient() function;
 *
 */
public abstract class BaseServer implements Runnable {

	private int port;
	
	private String bindAddr;

	/**
	 * Volatile because stop() is normally called from a different thread than the one looping in
	 * run().
	 */
	private volatile boolean running;
	
	/**
	 * Set by run() and closed by stop(). It stays null when socket creation failed, which stop()
	 * checks for.
	 */
	ServerSocket ss;
	
	private String keyStore, keyStorePassword;
	
	private String trustStore, trustStorePassword;
	
	/**
	 * Length of the queue for connections not yet accepted, passed to createServerSocket; it is
	 * 100 unless setBacklog changes it.
	 */
	private int backlog = 100;
	
	/**
	 * Applied only when non-null and non-empty; otherwise the TLS socket keeps its default enabled
	 * protocols.
	 */
	private String[] sslProtocols;
	
	private boolean needClientAuth;
	
	/**
	 * Like sslProtocols, this is applied only when non-null and non-empty.
	 */
	private String[] cipherSuites;
	
	public final static Logger logger = Logger
			.getLogger(BaseServer.class.getName());

	/**
	 * isSSL selects the socket factory, the start-page scheme and all TLS settings on the socket.
	 */
	protected boolean isSSL, dnsLookup;

	protected ProtocolListener listener;

	public BaseServer(int serverPort) {
		this.port = serverPort;
	}

	public void setKeyStore(String keyStore, String keyStorePassword) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}
	
	public void setTrustStore(String trustStore, String trustStorePassword) {
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}
	
	public void setSSLProtocols(String[] sslProtocols) {
		this.sslProtocols = sslProtocols;
	}
	
	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}
	
	public void setEnabledCipherSuites(String[] cipherSuites){
		this.cipherSuites = cipherSuites;
		
	}
	
	public void setDNSLookup(boolean dnsLookup) {
		this.dnsLookup = dnsLookup;
	}

	public void bind(String bindAddr) {
		this.bindAddr = bindAddr;
	}
	
	private String getStartPage(final int wP) {
		String localhost;
		if (bindAddr == null) {
			localhost = Variable.HOST_NAME;
		} else {
			localhost = bindAddr;
		}
		String startPage = isSSL ? "https://" : "http://";
		startPage += localhost;
		boolean addHttpsPort = isSSL && wP == 443;
		if (addHttpsPort || !isSSL && wP == 80) {
			// pass
		} else {
			startPage = startPage + ":" + wP;
		}
		return startPage;
	}

	/**
	 * Creates the listening socket for port wP. A plain socket comes from the default factory; a
	 * TLS socket comes from the default SSL factory or, when a key store and password are set,
	 * from a dedicated TLS context.
	 */
	private final ServerSocket createServerSocket(int wP) throws IOException, GeneralSecurityException {
		// These are JVM-wide properties and affect every SSL socket in the process. The default
		// SSL context reads them once, when it is first created, so the server's own key store is
		// loaded here: the default context may have been made before.
		if(trustStore != null && trustStorePassword !=null) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
			logger.info("Set trustStore: " + trustStore);
		}
		if (isSSL && keyStore != null && keyStorePassword != null) {
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
			logger.info("Set keyStore: " + keyStore);
		}
		
		ServerSocketFactory factory;
		factory = isSSL ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
		// Passing null trust managers and a null random source to init makes the JDK use its
		// defaults, so peer trust still follows the trust store properties set above.
		if (isSSL && keyStore != null && keyStorePassword != null) {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password unlocks both the key store file and the keys inside it.
			keys.init(KeyStore.getInstance(new File(keyStore), keyStorePassword.toCharArray()), keyStorePassword.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			factory = context.getServerSocketFactory();
		}
		ServerSocket serSock;
		InetAddress address = null;
		try {
			// An unresolvable bindAddr is logged and rethrown, so no socket is opened; address
			// stays null, listening on all local addresses, only when no bindAddr is set.
			if (bindAddr != null) {
				address = InetAddress.getByName(bindAddr);
			}
		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		
		// A null address binds to all local interfaces.
		serSock = factory.createServerSocket(wP, backlog, address);
		// A receive buffer size set on a server socket becomes the default for sockets it accepts,
		// so each client gets at least 64 KiB; a larger system default is left alone.
		if (serSock.getReceiveBufferSize() < 64 * 1024) {
			serSock.setReceiveBufferSize(64 * 1024);
		}

		// Supported protocols and cipher suites are logged before any restriction is applied.
		// Client authentication is always set from needClientAuth, which defaults to false.
		if (isSSL) {
			logger.info("SSL Protocols you can use: "+Arrays.toString(((SSLServerSocket)serSock).getSupportedProtocols()));
			logger.info("Cipher suites you can use: "+Arrays.toString(((SSLServerSocket)serSock).getSupportedCipherSuites()));
			if(sslProtocols != null && sslProtocols.length > 0) {
				logger.info("Set SSL protocols: " + Arrays.toString(sslProtocols));
				((SSLServerSocket)serSock).setEnabledProtocols(sslProtocols);
			}
			((SSLServerSocket)serSock).setNeedClientAuth(needClientAuth);
			if(cipherSuites != null && cipherSuites.length > 0) {
				((SSLServerSocket)serSock).setEnabledCipherSuites(cipherSuites);
			}
		}
		return serSock;
	}

	@Override
	public void run() {
		running = true;

		Socket client;
		final String LINE_SERPRATOR = System.getProperty("line.separator");
		// Any failure here, such as an unresolvable bind address or an unreadable key store, is
		// logged and ends run() without listening.
		try {
			ss = createServerSocket(port);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			logger.severe("Port was used by others, applicaton existed");
			return;
		}

		String startPage = getStartPage(port);

		logger.info(LINE_SERPRATOR + LINE_SERPRATOR + "Listening on "
				+ (bindAddr == null ? "" : bindAddr.toString()) + " port: "
				+ port + " Start page: " + startPage + LINE_SERPRATOR);

		// stop() clears running and closes ss, which makes the blocked accept() throw. That
		// IOException is logged, and the loop condition then sees running false and exits.
		while (running) {
			client = null;
			try {
				client = ss.accept();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				continue;
			} 
			// Exceptions from the subclass are logged and swallowed, so one failing client does
			// not end the accept loop. This loop never closes the client socket.
			try {
				onNewClient(client);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		logger.info("Listening thread stopped");
	}
	
	/**
	 * Stops listening and closes the server socket; returns immediately.
	 */
	public void stop() {
		// Returns without waiting for run() to finish; errors from closing the socket are only
		// printed.
		running = false;
		if (ss != null && !ss.isClosed()) {
			try {
				ss.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Called on the accept thread for each accepted socket; the implementation owns the socket
	 * from here on.
	 */
	public abstract void onNewClient(Socket s) throws Exception;

	public int getPort() {
		return port;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setListener(ProtocolListener listener) {
		this.listener = listener;
	}
}
