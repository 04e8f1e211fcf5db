/*
 * Wraps another HTTP handler so a plug-in can observe each request. The setters store the header,
 * listener, socket source, root directory and SSL flag, and process copies them onto the wrapped
 * handler before delegating to it. On first use, the plug-in manager from Config is cached in
 * static fields when it implements HttpAccessInterface, so every instance shares one plug-in. The
 * plug-in's onAccess runs before the wrapped handler and can end the request with a text response.
 * afterAccess runs after the wrapped handler returns.
 */
package com.privitra.http.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.plugin.HttpAccessInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.http.HttpOutStream;
import com.privitra.protocol.HttpException;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrap around specified HTTP process handler to hook up other plug-in, such as
 * monitoring function.
 */
public class HttpMonitorHandler implements HttpDispachHandler, Proxyable {

	/**
	 * When this is null, process returns false and isProxied returns false.
	 */
	private HttpHandlerInterface handler;
	private HttpHeader header;
	private ProtocolListener listener;
	private SocketSource source;
	private Path rootDir;
	private boolean isSSL;

	/**
	 * Shared by all instances. pluginLoaded stops the manager lookup from repeating when no
	 * manager implements HttpAccessInterface and plugin stays null.
	 */
	private static volatile HttpAccessInterface plugin;
	private static volatile boolean pluginLoaded = false;

	private final static Logger logger = Logger.getLogger(HttpMonitorHandler.class.getName());

	@Override
	public boolean process(InputStream in, OutputStream out) throws IOException {
		if (handler == null) {
			return false;
		}

		// The setters only store values, so they must all be called before process for the wrapped
		// handler to receive them.
		this.handler.setSource(this.source);
		this.handler.setRootDir(this.rootDir);
		this.handler.setHeader(this.header);
		this.handler.setSSL(this.isSSL);
		// A null listener is not passed on, so the wrapped handler keeps whatever listener it
		// already has.
		if (this.listener != null) {
			this.handler.setProtocolListener(this.listener);
		}

		if (plugin == null && !pluginLoaded) {
			ManagerInterface manager = Config.getInstance().getPluginManager();
			if (manager != null && (manager instanceof HttpAccessInterface)) {
				plugin = (HttpAccessInterface) manager;
			}
			pluginLoaded = true;
		}

		if (plugin != null) {
			try {
				plugin.onAccess(header);
			} catch (HttpException e) {
				logger.log(Level.SEVERE, "HttpMonitor", e);
				HttpResponse response = new HttpResponse(new HttpOutStream(out));
				// The plug-in's message and status code become the response, and the wrapped
				// handler is never called.
				response.sendText(e.getLocalizedMessage(), e.getStatusCode());
				return true;
			}
		}

		boolean keep = handler.process(in, out);
		if (plugin != null) {
			// This call is not in a finally block, so it is skipped when the wrapped handler
			// throws.
			plugin.afterAccess(header);
		}
		return keep;
	}

	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
	}

	@Override
	public void setProtocolListener(ProtocolListener l) {
		listener = l;
	}

	@Override
	public void setHandler(HttpHandlerInterface handler) {
		this.handler = handler;
	}

	@Override
	public void setSource(SocketSource source) {
		this.source = source;
	}

	@Override
	public void setRootDir(Path rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	@Override
	public boolean isProxied() {
		if (this.handler == null) {
			return false;
		} else if (this.handler instanceof Proxyable) {
			// The current header is pushed first so that the wrapped handler's isProxied result
			// can depend on it.
			this.handler.setHeader(header);
			return ((Proxyable) this.handler).isProxied();
		}
		return false;
	}

}
