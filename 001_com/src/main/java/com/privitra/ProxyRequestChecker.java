package com.privitra;

import com.privitra.protocol.HttpHeader;

/**
 * Transparently parse and build url local path for each request.
 * url format as: "/PXY/"[scheme]"/"[host]"/"[port][path]<p>
 * 
 * [scheme] can be http or https.
 * <br/>[host] example: www.goole.com
 * <br/>[port] example: 80, 443
 * <br/>[path] example: /a/b/c?k=v&e=1
 * <p>
 * There will Not an extra '/' in [path], for example, if the url taht request by WebBrowser is:
 * <font color=blue><b>https://www.google.com/a/b/c</b></font>
 * then the local path shound be: 
 * <br/><br/><font color=blue><b>/PXY/https/www.google.com/443/a/b/c</b></font>
 * <p>
 * But "<b>Location</b>" header in html may be "http://www.google.com:80/q=a&d=b", let's see:
 * <br/>the "<b>Location</b>" header convert to local path will be: /PXY/http/www.google.com/80/q=a&d=b
 * <br/>the local path will transform to url: http://www.google.com/q=a&d=b
 */
public final class ProxyRequestChecker implements ProxyRoute {

	/** the absolute domain or ip  */
	private String host;
	/** schema of url */
	private String scheme;
	/** port of url */
	private int port;
	/** full path of url. * */
	public String path;
	public boolean enabled;

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public final String getPath() {
		return path;
	}
	
	/** Build current proxy-url to local form.<b>/PXY/http/www.google.com/80/a/b/c</b>  */
	public final String toProxyPath() {
		// path from parse starts with '/', so no separator is added before it.
		return new StringBuilder(32).append("/PXY/").append(scheme).append("/").append(host)
				.append("/").append(port).append(path).toString();
	}

	public final boolean isHttps() {
		return "https".equals(scheme.toLowerCase());
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Check if current header is a about proxy request.<p>
	 * The path is checked for: /PXY/[Scheme]/[Host]/[Port][Path]; otherwise the
	 * Referer (or Origin) header must point to a proxy path on the current host.
	 * 
	 * @param http
	 * @return if current request is about proxy
	 */
	public static boolean isProxyRequest(HttpHeader http) {
		String path = http.getPath();
		// "/PXY/" paths are always proxied and "/_pxy_" paths never are, whatever the Referer
		// says.
		if (path.startsWith("/PXY/")) {
			return true;
		} else if(path.startsWith("/_pxy_")){
			return false;
		}
		
		// check refer
		String refer = http.getHeader("Referer");
		if(refer == null) {
			refer = http.getHeader("Origin");
		}
		if (refer == null) {
			return false;
		}
		
		String host = http.getHeader("Host");
		int inx;
		if ((inx = refer.indexOf("://" + host + "/PXY/")) == 4 || inx == 5) {
			// pass;
		} else {
			return false;
		}
		return true;
	}

	public static ProxyRequestChecker parse(String path) {
		// The shortest accepted form, "/PXY/http/a/80/", is 15 characters.
		if (!(path.startsWith("/PXY/") && path.length() > 14)) {
			return null;
		}
		int inx, next;
		// scheme, host and port must each be non-empty, and a '/' must follow the port. A
		// non-numeric port throws NumberFormatException.
		inx = path.indexOf("/", 5);
		if (inx > 5) {
			String scheme = path.substring(5, inx);
			String host;
			next = inx + 1;
			inx = path.indexOf("/", next);
			if (inx > next) {
				host = path.substring(next, inx);
				int port;
				next = inx + 1;
				inx = path.indexOf("/", next);
				if (inx > next) {
					port = Integer.parseInt(path.substring(next, inx));
					ProxyRequestChecker u = new ProxyRequestChecker();
					u.scheme = scheme;
					u.host = host;
					u.port = port;
					u.path = path.substring(inx);
					return u;
				}
			}
		}
		return null;
	}
	
	@Override
	public final String toString(){
		return new StringBuilder(100).append("Proxy ")
				.append(scheme).append("://")
				.append(host).append(":")
				.append(port).append(path).toString();
	}
	
	@Override
    public final String toOriginalUrl(String url) {
        if (url == null)
            return null;
		// check current url is about this proxy route
        String prefix = "/PXY/" + scheme + "/" + host + "/" + port;
        int inx = -1;
        // The prefix may occur anywhere in url; everything before it is dropped.
        if((inx = url.indexOf(prefix)) != -1) {
            String origin = scheme + "://" + host;
            // The default port is left out: 443 for https, 80 otherwise.
            if (isHttps()) {
                if (port != 443) {
                    origin += ":" + port;
                }
            } else if (port != 80) {
                origin += ":" + port;
            }
            return origin + url.substring(inx + prefix.length());
        }
		return url;
    }

	/**
	 * Convert an absolute url or an absolute path to a local proxy path.
	 * 
	 * @param url
	 *            url to convert
	 * @return the local proxy path, or null if url is null
	 */
	@Override
    public final String toProxyUrl(String url) {
		if (url == null)
		    return null;
        boolean http = false, https = false;
		int inx, nextSlash;
	    inx = url.indexOf("://");
	    // Only http and https, in any case, are rewritten. Other absolute urls reach the else
	    // branch and throw.
	    if (inx == 5) { // https or others
	        if (url.substring(0, 5).equalsIgnoreCase("https")) {
	            https = true;
	        } 
	    } else if (inx == 4) { // http or others
	        if (url.substring(0, 4).equalsIgnoreCase("http")) {
	            http = true;
	        }
	    }
	    if (http || https) {
	        inx += "://".length();
	        nextSlash = url.indexOf("/", inx);
	        if (nextSlash == -1) {
	            // no path after the host
	            nextSlash = url.length();
	        }
	        int portChar = url.indexOf(":", inx);
	        // A ':' after the first '/' belongs to the path, not to a port.
	        if (portChar > nextSlash) {
	            portChar = -1;
	        }
	        String targetServer = url.substring(inx, portChar > 0 ? portChar : nextSlash);
	        int targetServerPort;
	        if (portChar > 0) { // port
	            targetServerPort = Integer.parseInt(url.substring(portChar + 1, nextSlash));
	        }else if(https){
	        		targetServerPort = 443;
	        } else {
	            targetServerPort = 80;
	        }
	        String suffixLocalPath = nextSlash < url.length() ? url.substring(nextSlash + 1) : "";
	        url = "/PXY/";
	        if (https) {
	        	   url += "https/";
	        }else{
	        		url += "http/";
	        }
	        url += targetServer + "/" + targetServerPort + "/";
	        if(suffixLocalPath != null) {
	            	url += suffixLocalPath;
	        }
	    } else { // url starts not with http://
	        // An empty url throws StringIndexOutOfBoundsException here.
	        if (url.charAt(0) == '/') {
				// like: /relative...
			} else {
				// relative paths can not be mapped to a proxy path
				throw new RuntimeException("\"Relative path is not allowed in Locaiton header\"");
			}
			// Absolute paths stay on this route's own scheme, host and port.
			url = "/PXY/" + scheme + "/" + host + "/" + port + url;
		}
	    
		return url;
	}

}
