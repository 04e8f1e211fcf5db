/*
 * Describes one HTTP backend reached through the gateway under a /PXY/<id>/ path, and rewrites
 * URLs between that proxied form and the backend's real form. fromRequest takes the server id from
 * the request path, or else from the Referer or Origin header, and looks up its connection. It
 * then builds a proxy whose path joins the backend's base path with the rest of the request path.
 * The proxy rewrites outgoing Referer headers toward the backend and incoming Location headers
 * back into /PXY/ form. It also adds the backend host to Content-Security-Policy sources.
 */
package com.privitra;

import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.HttpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.protocol.HttpHeader;
import com.privitra.proxy.ProxyException;
import com.privitra.proxy.ProxyInterface;

import java.util.logging.Logger;

public class ServerProxy implements ProxyInterface {

	private String serverId;
	private String scheme;
	private String host;
	private int port;
	private String path;
	private String[] addedHeaders;
	private static Logger logger = Logger.getLogger(ServerProxy.class.getName());

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * For example, http, h, 8080 and /a give /PXY/http/h/8080/a.
	 */
	public String getProxyPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("/PXY/").append(this.scheme).append("/").append(this.host)
				.append("/").append(this.port).append(this.path);
		return builder.toString();
	}

	public boolean isHttps() {
		return "https".equals(this.scheme.toLowerCase());
	}

	public boolean isForward() {
		return false;
	}

	public void setAddedHeaders(String[] headers) {
		this.addedHeaders = headers;
	}

	public String[] getAddedHeaders() {
		return this.addedHeaders;
	}

	/**
	 * Returns the segment after /PXY/ up to the next '/', or up to '?' when there is no slash, or
	 * else to the end. For example, /PXY/abc/x?y and /PXY/abc?q both give abc. The result is null
	 * when the marker is absent.
	 */
	private static String extractServerId(String url) {
		if (url == null) {
			return null;
		}
		String token = "/PXY/";
		int index = url.indexOf(token);
		if (index == -1) {
			return null;
		}
		index += token.length();
		int sep = url.indexOf('/', index);
		if (sep == -1) {
			sep = url.indexOf('?', index);
		}
		if (sep == -1) {
			sep = url.length();
		}
		return url.substring(index, sep);
	}

	public static ProxyInterface fromRequest(HttpHeader header) {
		String path = header.getPath();
		String id = extractServerId(header.getPath());
		if (id == null) {
			id = extractServerId(header.getHeader("Referer"));
		} else {
			// The id is cut from the path, so /PXY/abc/index.html leaves /index.html; when the id
			// came from a header, the full request path is kept.
			int preLen = path.indexOf(id) + id.length();
			path = path.substring(preLen);
		}
		if (path.length() == 0) {
			path = "/";
		}
		if (id == null) {
			id = extractServerId(header.getHeader("Origin"));
		}
		if (id == null) {
			return null;
		}
		ServerListInterface list = UserDataManager.getServerList();
		if (list != null) {
			Connection con = list.getConnectionById(id);
			if (con != null) {
				HttpOption http = con.http;
				if (http == null) {
					logger.severe("Http option is needed for " + id);
				} else {
					ServerProxy proxy = new ServerProxy();
					proxy.setScheme(http.scheme);
					proxy.setHost(con.server);
					proxy.setPort(http.port);
					proxy.serverId = id;
					if (http.path != null) {
						String serverPath = http.path;
						// A trailing slash on the configured base path is dropped before joining,
						// so /app/ and /index.html give /app/index.html.
						int last = serverPath.length() - 1;
						if (last > 0 && serverPath.charAt(last) == '/') {
							serverPath = serverPath.substring(0, last);
						}
						proxy.setPath(serverPath + path);
					} else {
						proxy.setPath(path);
					}
					return proxy;
				}
			} else {
				logger.fine("No server configuration for " + id);
			}
		}
		return null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Proxy ").append(scheme).append("://").append(host);
		sb.append(":").append(port).append(path);
		return sb.toString();
	}

	public String getNewReferer(String referer) {
		if (referer == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		b.append("/PXY/").append(this.serverId);
		String mid = b.toString();
		int start = referer.indexOf(mid);
		if (start != -1) {
			b = new StringBuilder();
			b.append(this.scheme).append("://").append(this.host);
			if (isHttps()) {
				if (this.port != 443) {
					b.append(":").append(this.port);
				}
			} else if (this.port != 80) {
				b.append(":").append(this.port);
			}
			b.append(referer.substring(start + mid.length()));
			referer = b.toString();
		}
		return referer;
	}

	public String getNewLocation(String url) throws ProxyException {
		if (url == null) {
			return null;
		}
		int start = url.indexOf("://");
		StringBuilder loc = new StringBuilder();
		// A scheme counts only when :// follows it at the very start of the URL.
		boolean https = start == 5 && "https".equalsIgnoreCase(url.substring(0, 5));
		boolean http = start == 4 && "http".equalsIgnoreCase(url.substring(0, 4));
		if (http || https) {
			start += 3;
			int sep = url.indexOf("/", start);
			if (sep == -1) {
				sep = url.length();
			}
			String remoteHost = null;
			int port = 80;
			if (https) {
				port = 443;
			}
			int mark = url.indexOf(":", start);

			// a colon after the first slash is not a port separator
			if (mark > sep) {
				mark = -1;
			}
			if (mark > 0) {
				remoteHost = url.substring(start, mark);
				port = Integer.parseInt(url.substring(mark + 1, sep));
			} else {
				remoteHost = url.substring(start, sep);
			}
			url = sep < url.length() ? url.substring(sep + 1) : "";
			if (remoteHost.equals(this.host) && port == this.port) {
				StringBuilder b = new StringBuilder();
				b.append("/PXY/").append(this.serverId).append("/");
				url = b.toString() + url;
			} else {
				ServerListInterface list = UserDataManager.getServerList();
				if (list != null) {
					// Another host is accepted only if it names a listed connection, by id or
					// server, that isAllowed permits; otherwise ProxyException stops the redirect.
					Connection con = list.getConnectionByIdOrServer(remoteHost);
					if (con != null && list.isAllowed(con.id)) {
						StringBuilder b = new StringBuilder();
						b.append("/PXY/").append(con.id).append("/");
						url = b.toString() + url;
					} else {
						throw new ProxyException("Sorry,  It's not allow to redirect to " + remoteHost);
					}
				} else {
					StringBuilder b = new StringBuilder();
					b.append("/PXY/");
					if (https) {
						b.append("https");
					} else {
						b.append("http");
					}
					b.append("/").append(remoteHost);
					b.append("/").append(port).append("/");
					url = b.toString() + url;
				}
			}
			loc.append(url);
		} else {
			StringBuilder b = new StringBuilder();
			// A root-relative path stays on the current backend, so /x becomes /PXY/http/h/8080/x.
			if ((url.charAt(0) == '/')) {
				b.append("/PXY/").append(getScheme());
				b.append("/").append(getHost()).append("/");
				b.append(getPort()).append(url);
				url = b.toString();
				loc.append(url);
			} else {
				throw new RuntimeException("\"Relative path is not allowed in Locaiton header\"");
			}
		}
		return loc.toString();
	}

	public String getNewContentSecurityPolicy(String policy) {
		if (policy == null) {
			return null;
		}
		String key = "Content-Security-Policy:";
		// A leading header name is stripped, and then the host is appended to each of these
		// directives that is present.
		if (policy.startsWith(key)) {
			policy = policy.substring(key.length()).trim();
		}
		policy = addHostToDirective(policy, "child-src");
		policy = addHostToDirective(policy, "connect-src");
		policy = addHostToDirective(policy, "default-src");
		policy = addHostToDirective(policy, "font-src");
		policy = addHostToDirective(policy, "frame-src");
		policy = addHostToDirective(policy, "img-src");
		policy = addHostToDirective(policy, "manifest-src");
		policy = addHostToDirective(policy, "media-src");
		policy = addHostToDirective(policy, "object-src");
		policy = addHostToDirective(policy, "prefetch-src");
		policy = addHostToDirective(policy, "script-src");
		policy = addHostToDirective(policy, "style-src");
		policy = addHostToDirective(policy, "worker-src");
		return policy;
	}

	/**
	 * Appends the host to the first occurrence of the directive, just before its ';'. For example,
	 * script-src 'self'; img-src * with host h becomes script-src 'self' h; img-src * h. A
	 * directive ending in 'none' is returned as it is.
	 */
	private String addHostToDirective(String policy, String directive) {
		String key = directive + ' ';
		int start = policy.indexOf(key);
		if (start != -1) {
			int end = policy.indexOf(';', start + key.length());
			if (end == -1) {
				end = policy.length();
			}
			int nonePos = end - 6;
			if (nonePos >= 0) {
				String str = policy.substring(nonePos, end);
				if ("'none'".equals(str)) {
					return policy;
				}
			}
			policy = policy.substring(0, end) + ' ' + this.host + policy.substring(end);
		}
		return policy;
	}

	@Override
	public String getServer() {
		return this.serverId;
	}

}
