/*
 * Routes requests whose Host header begins with a server id to that configured server and relays
 * them over a separate socket. setSSL must be called before setHeader, because setHeader resolves
 * the target Connection and any reference proxy from the Host using the chosen scheme. process
 * then checks the session cookie against that server id. It keeps forwarding requests on the same
 * client streams while keep-alive requests arrive, replacing header, input, output and envVars as
 * it runs.
 */
package com.privitra.http.handler;

import com.privitra.DataLimitException;
import com.privitra.ProxySocket;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;
import com.privitra.proxy.ProxyForward;
import com.privitra.proxy.ProxyInterface;
import com.privitra.tools.Variable;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This HttpHandler will fire up when Host is in the form <server id>.<domain>.
 * And then try to connect to the real server
 *
 */
public class ProxyHostHandler implements HttpHandlerInterface, Proxyable {
	private HttpHeader header;
	private SocketSource source;
	private boolean isSSL;
	private static final Logger logger = Logger.getLogger(ProxyHostHandler.class.getName());
	/**
	 * Read timeout in milliseconds that is applied only while waiting for the next keep-alive
	 * request header.
	 */
	private static final int HEADER_TIMEOUT = 60000;
	/**
	 * Set by setHeader and null when the Host named no known server, which makes process refuse
	 * the request and isProxied return false.
	 */
	private ProxyInterface proxy = null;
	private List<ProxyInterface> refRroxies;
	private Variable envVars;

	@Override
	public void setProtocolListener(ProtocolListener protocolListener) {
		;
	}

	@Override
	public void setSource(SocketSource source) {
		this.source = source;
	}

	@Override
	public void setRootDir(Path rootDir) {
		;
	}

	/**
	 * A timeout of 0 is passed by process. The TLS setup exceptions are wrapped so callers only
	 * handle IOException.
	 */
	private final static ProxySocket fromProxy(ProxyInterface proxy, int timeOut) throws IOException {
		ProxySocket socket = null;

		try {
			logger.info("Connecting to proxied server, " + proxy.getServer() + " " + proxy.getPort() + " " + proxy.isHttps());
			socket = new ProxySocket(proxy.getServer(), proxy.getPort(), timeOut, proxy.isHttps());
		} catch (KeyManagementException e) {
			throw new IOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return socket;

	}

	/**
	 * On success this also stores the user's variables in envVars for the later ProxyForward. A
	 * ClientException is logged and treated the same as no user.
	 */
	private final boolean isAuthorised(HttpHeader header, String serverId) {

		User user = null;

		// try to find out user
		try {
			user = AbstractSessionHandler.authentication(header.getCookie("__SV_TOKEN_S"), serverId, null, null);
		} catch (ClientException e) {
			logger.log(Level.WARNING, "Proxy authentication error", e);
		}

		if (user != null) {
			envVars = createVariable(user);
			return true;
		}

		return false;
	}

	// Create plain value map
	public final static Variable createVariable(User user) {
		if (user == null)
			return null;

		Map<String, String> map = new HashMap<String, String>();
		map.put("user", user.name);
		map.put("password", user.password);
		map.put("token", user.token);

		return new Variable(map);
	}

	BufferedInputStream input;
	BufferedOutputStream output;

	@Override
	public boolean process(final InputStream inputStream, final OutputStream outputStream) throws IOException {
		Thread.currentThread().setName("ProxyHostHandler");

		// Reached when setHeader was not called or found no server for the Host.
		if (proxy == null)
			throw new IOException("Unauthorised access");

		if (logger.isLoggable(Level.FINE))
			logger.fine(proxy.toString());

		input = (inputStream instanceof BufferedInputStream) ? (BufferedInputStream) inputStream
				: new BufferedInputStream(inputStream);

		output = (outputStream instanceof BufferedOutputStream) ? (BufferedOutputStream) outputStream
				: new BufferedOutputStream(outputStream);

		try {

			// The header may already have been read and passed in through setHeader. Otherwise the
			// first request header is read here.
			if (header == null)
				header = new HttpHeader(input, true);

			if (!isAuthorised(header, proxy.getServerID()))
				throw new IOException("Unauthorised access");

			// Connection to proxied server
			final ProxySocket proxySocket = fromProxy(proxy, 0);
			try {
				ProxyForward proxyForward = new ProxyForward(input, output, proxySocket.inputStream, proxySocket.outputStream, proxy, refRroxies, envVars);
				// Each iteration forwards one request. The loop ends when forward returns false or
				// a header with size 0 is read.
				while (header.getHeaderSize() > 0) {
					if (!proxyForward.forward(header))
						break;

					// check keep alive
					source.getSocket().setSoTimeout(HEADER_TIMEOUT);
					header = new HttpHeader(input, true);
					if (header == null)
						break;
					// reset timeout
					source.getSocket().setSoTimeout(0);
				}
			} finally {
				proxySocket.inputStream.close();
			}

		} catch (DataLimitException de) {
			logger.log(Level.WARNING, "Proxy Header too large", de);
			throw new IOException(de);
		}

		return true;
	}

	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
		proxy = getConnection();
	}

	@Override
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	private Connection getConnection() {
		String host = header.getHeader("Host");
		final String httpProtocol = isSSL ? "https://" : "http://";
		final Connection conn = getConnection(host, httpProtocol);

		if (conn != null) {
			// The domain keeps its leading dot, so "srv1.example.com" yields ".example.com".
			final String domainName = host.substring(host.indexOf('.'));
			refRroxies = getRefProxies(conn, httpProtocol, domainName);
		}

		return conn;
	}

	/**
	 * Returns null when there is no server list and an empty list when the proxy has no path
	 * whitelist. At most one reference proxy is added.
	 */
	private static List<ProxyInterface> getRefProxies(ProxyInterface proxy, String httpProtocol, String domainName) {
		Connection refProxy = null;

		ServerListInterface servers = UserDataManager.getServerList();
		if (servers == null)
			return null;

		List<ProxyInterface> list = new ArrayList<ProxyInterface>();
		String[] whiteList = proxy.getPathWhitelist();
		if (whiteList == null)
			return list;

		// find ref from white list, only the first "@" entry is used
		for (String entry : whiteList) {
			if (entry.startsWith("@")) {
				refProxy = servers.getConnectionById(entry.substring(1));
				if (refProxy != null) {
					refProxy.setDownStreamOrigin(httpProtocol + refProxy.id + domainName);
					if (logger.isLoggable(Level.FINE))
						logger.fine("ProxyHostHandler found ref proxy server: " + refProxy.toString());

					list.add(refProxy);
				}
				// The loop stops at the first "@" entry, even when its id matches no server.
				break;
			}
		}

		return list;
	}

	// <server id>.<domain>
	private static Connection getConnection(String host, String httpProtocol) {
		if (host == null)
			return null;

		// The host needs a second dot at least two characters after the first. For "a.b" the
		// search starts at index 3 and finds nothing, so null is returned. For "srv1.example.com"
		// a dot is found at index 12 and the id is "srv1".
		int dot = host.indexOf('.');
		if (host.indexOf('.', (dot + 2)) == -1)
			return null;
		String id = host.substring(0, dot).toLowerCase();

		ServerListInterface servers = UserDataManager.getServerList();
		if (servers == null)
			return null;

		final Connection conn = servers.getConnectionById(id);
		if (conn != null) {
			// The full Host, including any port, becomes the downstream origin with the request's
			// scheme.
			conn.setDownStreamOrigin(httpProtocol + host);
			if (logger.isLoggable(Level.FINE))
				logger.fine("ProxyHostHandler found proxy server: " + conn.toString());
		}

		return conn;
	}

	@Override
	public boolean isProxied() {
		if (header == null)
			throw new RuntimeException("Error on isProxied, header is null");

		if (proxy != null)
			return true;
		return false;
	}

}
