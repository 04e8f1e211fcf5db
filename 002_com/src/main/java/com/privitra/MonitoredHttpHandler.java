/*
 * Wraps another HTTP handler with access monitoring. The setters store the source, root dir,
 * header, SSL flag and listener. process copies them onto the wrapped handler, calls the access
 * plugin's onAccess, hands the request on, and then calls afterAccess. setHandler must be called
 * before process, or process returns false and handles nothing. The access plugin is looked up
 * once from the config's plugin manager and shared by all instances.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.plugin.HttpAccessInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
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

public class MonitoredHttpHandler implements ChainedHttpHandler {
	
	private HttpHandlerInterface handler;
	private SocketSource source;
	private HttpHeader header;
	private Path rootDir;
	private ProtocolListener protocolListener;
	
	private boolean ssl;
	
	/**
	 * These are static and volatile for a double-checked lookup. pluginChecked keeps the lookup
	 * from running again when the plugin manager does not implement HttpAccessInterface.
	 */
	private static volatile HttpAccessInterface accessPlugin = null;
	private static volatile boolean pluginChecked = false;
	
	private static final Logger log = Logger.getLogger(MonitoredHttpHandler.class.getName());
	

	public boolean process(InputStream in, OutputStream out) throws IOException {
		if (handler == null) {
			// not set
			return false;
		}
		
		// The stored values are copied onto the wrapped handler on every call. A null listener is
		// not forwarded, so a listener the wrapped handler already has stays in place.
		handler.setSource(source);
		handler.setRootDir(rootDir);
		handler.setHeader(header);
		handler.setSSL(ssl);
		if (protocolListener != null) {
			handler.setProtocolListener(protocolListener);
		}
		
		if (accessPlugin == null && !pluginChecked) {
			synchronized (MonitoredHttpHandler.class) {
				if (accessPlugin == null && !pluginChecked) {
					ManagerInterface pluginMgr = Config.getInstance().getPluginManager();
					if (pluginMgr != null && pluginMgr instanceof HttpAccessInterface) {
						accessPlugin = (HttpAccessInterface)pluginMgr;
					}
					pluginChecked = true;
				}
			}
		}
		
		try {
			if (accessPlugin != null) {
				accessPlugin.onAccess(header);
			}
		} catch (HttpException e) {
			log.log(Level.SEVERE, "HttpMonitor", e);
			
			HttpResponse hres = new HttpResponse(new HttpOutStream(out));
			hres.sendText(e.getLocalizedMessage(), e.getStatusCode());
			
			return true;
		}
		
		boolean ret = false;
		ret = handler.process(in, out);
		
		// afterAccess runs only after the wrapped handler returns normally. An IOException from
		// process skips it.
		if (accessPlugin != null) {
			accessPlugin.afterAccess(header);
		}
		
		return ret;		
	}

	public void setHeader(HttpHeader header) {
		this.header = header;
	}

	public void setProtocolListener(ProtocolListener pl) {
		this.protocolListener = pl;
	}

	public final void setHandler(HttpHandlerInterface handler) {
		this.handler = handler;
	}

	public void setSource(SocketSource source) {
		this.source = source;
	}

	@Override
	public void setRootDir(Path path) {
		this.rootDir = path;
	}

	@Override
	public void setSSL(boolean isSSL) {
		this.ssl = isSSL;
	}

}
