package com.privitra.proxy;

import com.privitra.protocol.HttpHeader;

import java.util.List;

public interface ProxyInterface {

	public final static String SCHEME_HTTP = "http";
	public final static String SCHEME_HTTPS = "https";

	/**
	 * Get unique id for this proxy. it'll be used to identify url
	 * 
	 * @return
	 */
	String getServerID();

	/**
	 * Get server protocol scheme.
	 * 
	 * @return
	 */
	String getScheme();

	/**
	 * get the destination hostname.
	 * 
	 * @return
	 */
	String getServer();

	/**
	 * get the destination port
	 * 
	 * @return
	 */
	int getPort();

	/**
	 * Is the proxy target is a https server
	 * 
	 * @return
	 */
	boolean isHttps();

	/**
	 * Should we replace absolute link to proxy referenced link. For example the
	 * absolute link is `https://127.0.0.1:8000/path/to/resource`. Can we just
	 * replace it as `http://127.0.0.3:8000/idofproxy/path/to/resource`
	 * 
	 * @return enable replace absolute
	 */
	boolean repalceAbsoluteLink();

	/**
	 * This method returns the additional headers that you want to add to request
	 * headers.
	 * 
	 * @return null, it'll not add any headers.
	 */
	String[] getAddedHeaders();

	/**
	 * Get the target origin url
	 * 
	 * @return
	 */
	String getOrigin();

	/**
	 * This is the allowed path list.
	 * 
	 * @return
	 */
	String[] getPathWhitelist();

	/**
	 * This is the path of the request. It's used to check whether this request can
	 * be proxy'ed by this
	 * 
	 * @return
	 */
	String getPath();

	/**
	 * Should we add Forwarded Headers
	 * 
	 * @return
	 */
	boolean addForwardHeaders();

	/**
	 * Get absolute url from path. for example the argument is `/abcd/efg.jsp`, and
	 * the origin is `https://example.com:36552`. The return should be
	 * `https://example.com:36552/abcd/efg.jsp`
	 * 
	 * @return
	 */
	default String getAbsolutePath(String path) {
		// A null path yields the origin itself.
		if (path == null) {
			return getOrigin();
		}
		if (path.startsWith("/")) {
			return getOrigin() + path;
		}
		return getOrigin() + "/" + path;
	}

	/**
	 * This method is to normalize url to proxy format. This url may reference to
	 * proxy server, or a raw www domain.
	 * 
	 * @param url
	 * @return
	 */
	default String proxyToTarget(String url) {
		if (url == null) {
			return null;
		}
		// The url must be at least two characters long: charAt(1) throws for "/" or an empty
		// string.
		if (url.charAt(0) == '/' && url.charAt(1) != '/') {
			return url;
		}
		String serverID = getServerID();
		int pos;
		if ((pos = url.indexOf("//" + serverID + ".")) != -1) {

			// position for path.
			int npos;
			// The +3 skips the "//" and the dot after the ID.
			if ((npos = url.indexOf('/', pos + serverID.length() + 3)) != -1) {
				url = url.substring(npos);
			} else {
				url = "/";
			}
		}
		return url;
	}

	/**
	 * See if two host name is the same. for example example.com and
	 * www.example.com are the same.
	 * 
	 * @param hostname
	 * @param hostname2
	 * @return
	 */
	static boolean sameHost(String hostname, String hostname2) {
		hostname = hostname.toLowerCase();
		hostname2 = hostname2.toLowerCase();
		if (hostname.equals(hostname2)) {
			return true;
		}
		// start with www.
		if (!hostname.startsWith("www.")) {
			hostname = "www." + hostname;
		}
		if (!hostname2.startsWith("www.")) {
			hostname2 = "www." + hostname2;
		}
		return hostname.equals(hostname2);
	}

	/**
	 * This method convert TARGET url to PROXY url. A link to the target server
	 * becomes a relative path.
	 * 
	 * @param url This is the url responsed by remote http server. The Location
	 *            field in headers.
	 * @return This is the proxied url.
	 */
	default String targetToProxy(String url) {
		// Already relative. A protocol-relative "//host/..." url goes on to the host check.
		if (url.startsWith("/") && !url.startsWith("//")) {
			return url;
		}
		// start from //
		int pos;
		if ((pos = url.indexOf("//")) != -1) {
			int pos2 = url.indexOf('/', pos + 2);
			String host = pos2 != -1 ? url.substring(pos + 2, pos2) : url.substring(pos + 2);
			if (sameHost(getServer(), host)) {
				return pos2 != -1 ? url.substring(pos2) : "/";
			}
		}
		return url;
	}

	/**
	 * Is the path allowed for proxy
	 * 
	 * @param path
	 * @return
	 */
	default boolean isPathAllowed(String path) {
		String[] allow = getPathWhitelist();
		// Without a whitelist every path is allowed, even one with dot segments.
		if (allow == null) {
			return true;
		}
		int q = path.indexOf('?');
		// The slashes added at both ends let a leading "." or a trailing ".." match the segment
		// checks. For example, "/a/%2e%2e?x" becomes "//a/../" and is refused.
		String segs = "/" + (q != -1 ? path.substring(0, q) : path).replace("%2e", ".").replace("%2E", ".") + "/";
		if (segs.contains("/../") || segs.contains("/./")) {
			return false;
		}
		for (String s : allow) {
			// The prefix test uses the raw path, query included, while the dot check above ignored
			// the query.
			if (path.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Arguments filled in from the user's variables and sent as POST fields or request headers.
	 */
	EnvArg[] getProxyArgs();

	/**
	 * Turn a request from the client into one for the proxied server: Host, Origin and Referer
	 * name the server, the added headers and (if set) the forwarded headers go in.
	 */
	void updateDownstrem(HttpHeader req);

	/**
	 * Turn a response of the proxied server into one for the client: a Location on the server
	 * points at the client side origin.
	 */
	void updateUpstream(HttpHeader resp);

	/**
	 * Replace links to the client side origin in a path with links to the proxied server.
	 */
	String toUpStreamPath(String path);

	/**
	 * Location on the proxied server as the client reaches it.
	 * 
	 * @return null when the location is not on the proxied server
	 */
	String toDownSteramLocation(String location);

	/**
	 * Host name of the proxied server as it appears in absolute links.
	 */
	default String getHost() {
		return getServer();
	}

	/**
	 * Is the path the start path, the one the root is redirected to (query aside)?
	 */
	default boolean isRootPath(String path) {
		String root = getPath();
		// A null or empty start path counts as "/".
		if (root == null || root.length() == 0) {
			root = "/";
		}
		int q = path.indexOf('?');
		// With root "/app", "/app?x=1" matches but "/app/" does not.
		return path.equals(root) || (q != -1 && path.substring(0, q).equals(root));
	}

	/**
	 * Are there arguments to send as POST fields?
	 */
	default boolean hasPostArgs() {
		EnvArg[] args = getProxyArgs();
		if (args != null) {
			for (EnvArg arg : args) {
				if (arg.location == EnvArg.Location.POST) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Is the path allowed by this proxy, or by the path whitelist of one of the proxies it refers
	 * to?
	 */
	default boolean isPathAllowed(String path, List<ProxyInterface> refs) {
		if (isPathAllowed(path)) {
			return true;
		}
		if (refs != null) {
			for (ProxyInterface ref : refs) {
				// A ref without a whitelist is skipped, because isPathAllowed would otherwise
				// allow every path through it.
				if (ref.getPathWhitelist() != null && ref.isPathAllowed(path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Position of an absolute link ("://", or "%3A%2F%2F" when encoded) inside a path.
	 * 
	 * @return -1 when there is none
	 */
	static int linkInPath(String path) {
		int i = path.indexOf("://");
		if (i == -1) {
			// Upper-casing also finds lower-case encodings such as "%3a%2f%2f".
			i = path.toUpperCase().indexOf("%3A%2F%2F");
		}
		return i;
	}
}
