/*
 * Runs a web server that hands each accepted socket to a new ProtocolManager configured from the
 * settings stored here. Mime types, default pages and extra headers go to static members of
 * Response, so they apply to every server in the process. Stopping, whether by a direct call or by
 * the shutdown hook, stops the base server and then asks every live Existable thread to exit.
 */
package com.privitra.http;

import com.privitra.BaseServer;
import com.privitra.ProtocolManager;
import com.privitra.gateway.Existable;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Level;

public class WebServer extends BaseServer {
	private Path rootDir;
	private Path disposableDir;
	private boolean useMemoryMap = true;
	private boolean redirectToHttps;
	private boolean basicAuth;
	private int connectingTimeout;
	private int sslRedirectPort = 443;

	private boolean isProxy;

	public WebServer(int port) {
		super(port);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public final void run() {
				logger.warning("SIGTERM signal is received");
				WebServer.this.stop();
			}
		});
	}

	public void setSslRedirectPort(int port) {
		this.sslRedirectPort = port;
	}

	public void addMimeTypes(String mimeTypes) {
		Response.addMimeTypes(mimeTypes);
	}

	public void setDefaultPages(String[] defaultPages) {
		Response.defaultPages = defaultPages;
	}

	public void setRootDir(Path dir) {
		if (Files.exists(dir)) {
			try {
				// The real path resolves symlinks and relative parts. If this fails, rootDir keeps
				// its earlier value.
				rootDir = dir.toRealPath();
			} catch (IOException e) {
				logger.severe(e.getMessage());
			}
			logger.info("Root dir:" + rootDir.toString());
		} else {
			logger.severe("Invalid root dir:" + dir.toString());
		}
	}

	public void setDisposableDir(Path dir) {
		this.disposableDir = dir;
	}

	public void setUseMemoryMap(boolean use) {
		this.useMemoryMap = use;
	}

	public void setRedirectToHttps(boolean flag) {
		this.redirectToHttps = flag;
	}

	public void setBasicAuth(boolean flag) {
		this.basicAuth = flag;
	}

	public void setHeaders(String headers) {
		Response.setExtraHeaders(headers);
	}

	public void setConnectingTimeout(int soTimeout) {
		this.connectingTimeout = soTimeout;
	}

	public void setHttpProxy(boolean isProxy) {
		this.isProxy = isProxy;
	}

	@Override
	public void onNewClient(Socket client) throws Exception {
		ProtocolManager pm = new ProtocolManager(client, isSSL, dnsLookup, rootDir, disposableDir, useMemoryMap, listener);
		pm.redirectHttps = redirectToHttps;
		// Only plain connections get the port to redirect to. SSL connections leave redirectPort
		// unset here.
		if (!isSSL) {
			pm.redirectPort = sslRedirectPort;
		}
		pm.basicAuth = basicAuth;
		pm.soTimeout = connectingTimeout;
		// When the server acts as a proxy, the manager is told to force SSL.
		pm.forceSsl = isProxy;
		pm.start();
	}

	@Override
	public void stop() {
		logger.warning("Stopping server");
		super.stop();
		try {
			// Thread.getAllStackTraces gives a snapshot of the live threads. Each Existable is
			// counted even when its exit throws.
			Set<Thread> ts = Thread.getAllStackTraces().keySet();
			int ct = 0;
			for (Thread t : ts) {
				if (t instanceof Existable) {
					try {
						Existable e = ((Existable) t);
						e.exit();
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Stopped thread:" + t.getName());
						}
					} catch (Throwable e) {
						logger.log(Level.WARNING, "Error when stopping thread " + t.getName(), e);
					}
					ct++;
				}
			}
			logger.info("Stopped " + ct + " threads");
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
