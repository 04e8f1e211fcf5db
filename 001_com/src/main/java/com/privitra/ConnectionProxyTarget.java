/*
 * Builds a proxy route for one configured connection. fromHeader takes the connection id after
 * "/PXY/" from the request path, or else from the Referer or Origin header, and looks it up in the
 * server list. It fills scheme, server and port from the connection's HTTP options and joins the
 * configured base path with the rest of the request path. The route then rewrites urls in both
 * directions: toOriginalUrl maps proxied Referer or Origin values back to the target, and
 * toProxyUrl maps a Location header into a proxy path.
 */
package com.privitra;

import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.HttpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.protocol.HttpHeader;

import java.util.logging.Logger;

/**
 * Hold proxy information
 *
 */
public class ConnectionProxyTarget implements ProxyRoute {
	private String connectionId;
	private String scheme;
	private String server;
	private int port;
	private String path;
	private static Logger logger = Logger.getLogger(ConnectionProxyTarget.class.getName());

	/*
	 * /PXY/connID/../../../ ConnID, (http/https, ip, port, context path), null
	 */

	@Override
	public final String getHost() {
		return server;
	}

	@Override
	public final int getPort() {
		return port;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final String toProxyPath() {
		StringBuilder bld = new StringBuilder();
		bld.append("/PXY/");
		bld.append(scheme);
		bld.append("/");
		bld.append(server);
		bld.append("/");
		bld.append(port);
		bld.append(path);
		return bld.toString();
	}

	@Override
	public final boolean isHttps() {
		return "https".equals(scheme.toLowerCase());
	}

	@Override
	public final boolean isEnabled() {
		// Always false, so ProxyHandler forwards requests on this route instead of answering with
		// a 302 to toProxyPath.
		return false;
	}

	/**
	 * 
	 * @param url
	 * @return null - no tag available in the url
	 */
	private static String extractProxyId(String url) {
		if (url == null)
			return null;

		final int NOT_FOUND = -1;
		final int TAG = "/PXY/".length();

		int bgn = url.indexOf("/PXY/");
		if (bgn == NOT_FOUND)
			return null;

		// The id ends at the next '/', else at '?', else at the end: "/PXY/abc/x" and "/PXY/abc?y"
		// both give "abc".
		int cpid_b = bgn + TAG;
		int cpid_e = url.indexOf('/', cpid_b);
		if (cpid_e == NOT_FOUND) {
			cpid_e = url.indexOf('?', cpid_b);
		}
		if (cpid_e == NOT_FOUND) {
			cpid_e = url.length();
		}

		return url.substring(cpid_b, cpid_e);
	}

	public static ProxyRoute fromHeader(HttpHeader hdr) {
		String cpid;
		String path = hdr.getPath();

		if ((cpid = extractProxyId(hdr.getPath())) == null) {
			cpid = extractProxyId(hdr.getHeader("Referer"));
		} else {
			// Keeps what follows the id, so "/PXY/abc/page" becomes "/page", and "/PXY/abc"
			// becomes "" and then "/". When the id came from Referer, the request path is kept
			// whole.
			int idx = path.indexOf(cpid);
			path = path.substring(idx + cpid.length());
		}
		if (path.length() == 0) {
			path = "/";
		}

		if (cpid == null) {
			/*
			 * Fall back to the Origin header
			 */
			cpid = extractProxyId(hdr.getHeader("Origin"));
		}
		if (cpid == null) {
			return null;
		}

		ServerListInterface serverList = UserDataManager.getServerList();
		if (serverList == null) {
			return null;
		}
		Connection conn = serverList.getConnectionById(cpid);
		if (conn == null) {
			logger.fine("No server configuration for " + cpid);
			return null;
		}

		HttpOption opt = conn.http;
		if (opt == null) {
			logger.severe("Http option is needed for " + cpid);
			return null;
		}

		ConnectionProxyTarget route = new ConnectionProxyTarget();
		route.scheme = opt.scheme;
		route.server = conn.server;
		route.port = opt.port;
		route.connectionId = cpid;

		if (opt.path != null) {
			/*
			 * Drop a trailing slash of the configured path.
			 */
			String promptPath = opt.path;
			// A configured "/app/" becomes "/app", so the request path "/page" yields "/app/page".
			// A lone "/" is kept as it is.
			int len = promptPath.length() - 1;
			if (len > 0 && promptPath.charAt(len) == '/') {
				promptPath = promptPath.substring(0, len);
			}

			route.path = promptPath + path;
		} else {
			route.path = path;
		}
		return route;
	}

	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder();
		bld.append("Proxy ");
		bld.append(scheme);
		bld.append("://");
		bld.append(server);
		bld.append(":");
		bld.append(port);
		bld.append(path);
		return bld.toString();
	}

	/**
	 * Maps a proxy url of this connection back to the target's url; other
	 * urls are returned unchanged.
	 */
	@Override
	public final String toOriginalUrl(String url) {
		if (url == null)
			return null;

		String prxy = new StringBuilder().append("/PXY/").append(connectionId).toString();
		int idx = url.indexOf(prxy);
		if (idx != -1) {
			String prfx = scheme + "://" + server;
			if (isHttps()) {
				if (port != 443) {
					prfx += ":" + port;
				}
			} else if (port != 80) {
				prfx += ":" + port;
			}
			return prfx + url.substring(idx + prxy.length());

		} else {
			return url;
		}
	}

	/**
	 * Get the proxy url of given url. Called to format the location response.
	 */
	@Override
	public final String toProxyUrl(String url) throws ProxyException {
		if (url == null)
			return null;

		int p;
		boolean https = (p = url.indexOf("://")) == 5 && "https".equalsIgnoreCase(url.substring(0, 5));

		// with scheme
		if (!(https || ((p) == 4 && "http".equalsIgnoreCase(url.substring(0, 4))))) {
			// without scheme means no change
			if (url.charAt(0) != '/')
				throw new RuntimeException("\"Relative path is not allowed in Locaiton header\"");

			// A path-only Location is prefixed with scheme, server and port, not with the
			// connection id.
			StringBuilder bld = new StringBuilder();
			bld.append("/PXY/");
			bld.append(scheme);
			bld.append("/");
			bld.append(server);
			bld.append("/");
			bld.append(port);
			bld.append(url);
			url = bld.toString();

		} else {
			p += 3;

			int e = url.indexOf("/", p); // /path
			if (e == -1) {
				e = url.length();
			}

			int p1 = url.indexOf(":", p); // :port
			// A colon after the first slash belongs to the path, not to the port.
			if (p1 > e) {
				p1 = -1;
			}

			String srvr = url.substring(p, p1 > 0 ? p1 : e);

			int prt = (p1 > 0) ? Integer.parseInt(url.substring(p1 + 1, e)) : ((https) ? 443 : 80);
			// The leading slash is dropped because each prefix built below already ends with "/".
			String path = (e < url.length()) ? url.substring(e + 1) : null;

			// Same host and port as this route: the url is rewritten to "/PXY/<connectionId>/"
			// plus the path.
			if (srvr.equals(server) && prt == port) {
				StringBuilder bld = new StringBuilder();
				bld.append("/PXY/").append(connectionId).append("/");
				url = bld.toString();

			} else {
				ServerListInterface allServer = UserDataManager.getServerList();
				if (allServer != null) {
					Connection srv = allServer.getConnectionByIdOrServer(srvr);
					// A host that is unknown or not allowed raises ProxyException, and
					// forwardResponse turns it into a 500 reply.
					if (srv == null || !allServer.isAllowed(srv.id)) {
						throw new ProxyException("Sorry,  It's not allow to redirect to " + srvr);
					}
					url = new StringBuilder().append("/PXY/").append(srv.id).append("/").toString();

				} else {
					// Without a server list there is no id to use, so the prefix is the absolute
					// form /PXY/scheme/host/port/.
					StringBuilder bld = new StringBuilder();
					bld.append("/PXY/");
					bld.append(https ? "https/" : "http/");

					bld.append(srvr);
					bld.append("/");
					bld.append(prt);
					bld.append("/");
					url = bld.toString();
				}
			}

			if (path != null) {
				StringBuilder bld = new StringBuilder();
				bld.append(url);
				bld.append(path);
				url = bld.toString();
			}
		}

		return url;
	}
}
