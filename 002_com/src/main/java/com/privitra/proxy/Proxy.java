package com.privitra.proxy;

import com.privitra.protocol.HttpHeader;

/**
 * API for proxy request processing
 *
 */
public class Proxy implements ProxyInterface {

    // scheme: http or https
    private String scheme;
    // the host address
    private String host;
    // the port
    private int port;
    // original URI
    private String path;
    // set to true if to forward as a referer
    private boolean forward;
    /**
     * Header lines without CRLF, kept and returned as the same array; null until setAddedHeaders
     * is called.
     */
    private String[] addedHeaders;

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getProxyPath() {
        // Builds the proxy path from a path starting with "/": scheme "https", host "h", port 8443
        // and path "/a" give "/PXY/https/h/8443/a".
        return new StringBuilder(PROXY_TAG).append(scheme).append("/")
                .append(host).append("/").append(port).append(path).toString();
    }

    @Override
    public boolean isHttps() {
        // The match ignores case, so "HTTPS" counts; the scheme must be set before this is called.
        return "https".equals(scheme.toLowerCase());
    }

    @Override
    public boolean isForward() {
        return forward;
    }

    @Override
    public void setAddedHeaders(String[] addedHeaders) {
        this.addedHeaders = addedHeaders;
    }

    /**
     * Get the array of headers for the extended proxy request. Each element in
     * the array contains a header line. No CRLF is in it.
     *
     * @return an array of header lines.
     */
    @Override
    public String[] getAddedHeaders() {
        return addedHeaders;
    }

    /**
     * Check whether this HTTP header contains a proxy header
     *
     * @param header The HTTP request header.
     * @return true if the request goes through the proxy
     */
    public static boolean isProxy(HttpHeader header) {
        // The resource check must come first, because every path starting with PROXY_RES_TAG also
        // starts with PROXY_TAG.
        String uri = header.getPath();
        // if this is a proxy resource
        if (uri.startsWith(PROXY_RES_TAG)) {
            return false;
        }
        // if the path is a proxy resource path
        if (uri.startsWith(PROXY_TAG)) {
            return true;
        }
        // otherwise check the referer
        String referer = header.getHeader("Referer");
        // if refer was not set, check whether the origin was set
        if (referer == null) {
            // Origin is used only when Referer is absent.
            referer = header.getHeader("Origin");
        }
        // if neither referer nor origin was set
        if (referer == null) {
            return false;
        }
        // get the host
        String host = header.getHeader("Host");

        // check the referer has the same "host"
        int index = referer.indexOf(new StringBuilder("://").append(host).append("/PXY/").toString());
        // if not found
        if (index != 4 && index != 5) {
            return false;
        }
        // found the appearance
        return true;
    }

    /**
     * Parse a path of the form /PXY/scheme/host/port/path.
     *
     * @param uri
     * @return the proxy, or null if the path is not a proxy path
     */
    private static Proxy parse(String uri) {
        // get the 'scheme' field
        int index = uri.startsWith(PROXY_TAG)
                && uri.length() > (PROXY_TAG.length() + 9) ? uri.indexOf("/", PROXY_TAG.length()) : -1;
        //if is proxy
        if (index > PROXY_TAG.length()) {
            // Reached only when the uri starts with PROXY_TAG, is longer than 14 characters and
            // has a non-empty scheme segment; "/PXY/http/h/80/x" gives scheme "http", host "h",
            // port 80 and path "/x".
            String scheme = uri.substring(PROXY_TAG.length(), index);
            int pos = index + 1;
            // get the 'host name/ip' field
            index = uri.indexOf("/", pos);

            // An empty host segment yields null.
            if (index > pos) {
                String host = uri.substring(pos, index);
                pos = index + 1;
                // get the 'port' field
                index = uri.indexOf("/", pos);

                // The port segment must end with a slash, so "/PXY/http/h/80" with no path after
                // it yields null.
                if (index > pos) {
                    // A non-numeric port throws NumberFormatException instead of returning null.
                    int port = Integer.parseInt(uri.substring(pos, index));
                    // OK
                    Proxy prx = new Proxy();
                    prx.scheme = scheme;
                    prx.host = host;
                    prx.port = port;
                    // The path keeps its leading slash so getProxyPath can append it directly.
                    prx.path = uri.substring(index);
                    return prx;
                }
            }
        }
        return null;
    }

    /**
     * Get the proxy from the request path, or from the referer or origin.
     *
     * @param header
     * @return the proxy, or null if none
     */
    public static ProxyInterface parse(HttpHeader header) {
        // get the URI
        String uri = header.getPath();
        // if is proxy
        if (uri.startsWith(PROXY_TAG)) {
            // Taken straight from the path, so forward stays false.
            return parse(uri);
        }
        // the referer
        String referer = header.getHeader("Referer");
        if (referer == null) {
            referer = header.getHeader("Origin");
        }
        if (referer == null) {
            return null;
        }
        // get the host
        String host = header.getHeader("Host");
        // check the referer has the same "host"
        int index = referer.indexOf(new StringBuilder("://").append(host).append("/PXY/").toString());
        // if not found
        if (index == -1) {
            return null;
        }
        // Same position rule as isProxy: the referer must start with a scheme followed directly by
        // this Host.
        if (index != 4 && index != 5) {
            // not referer to this host
            return null;
        }
        // get the reference proxy
        Proxy referenceProxy = parse(referer.substring(referer.indexOf(PROXY_TAG)));
        Proxy prx = referenceProxy;
        // replace the existing path with the new path
        prx.path = uri;
        prx.forward = true;
        return prx;
    }

    @Override
    public String toString() {
        return new StringBuilder("Proxy ")
                .append(scheme).append("://")
                .append(host).append(":")
                .append(port).append(path).toString();
    }

    /**
     * This request is subject to the same-origin policy. Therefore, the
     * referrer should have path start with
     * "/PXY/${THIS-SCHEME}/${THIS-HOST}/${THIS-PORT}". Service will remove this
     * part and send it as 'Referer' to destination.
     *
     * @param referer
     * @return the new "referer"
     */
    @Override
    public String getNewReferer(String referer) {
        if (referer == null) {
            return null;
        }
        // make the position
        String pos = new StringBuilder(PROXY_TAG).append(scheme).append("/").append(host).append("/").append(port).toString();
        // check whether it contains "position"
        int index = referer.indexOf(pos);
        if (index != -1) {
            StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
            // Default ports, 443 for https and 80 otherwise, are left out of the rebuilt origin.
            if (isHttps()) {
                if (port != 443) {
                    sb.append(":").append(port);
                }
            } else if (port != 80) {
                sb.append(":").append(port);
            }
            sb.append(referer.substring(index + pos.length()));
            return sb.toString();
        } else {
            // A referer that does not carry this proxy's position is passed on unchanged.
            return referer;
        }
    }

    /**
     * Rewrite a Location header so that it points through the proxy.
     *
     * @param location
     * @return the new location
     */
    @Override
    public String getNewLocation(String location) {
        if (location == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder().append(PROXY_TAG);

        // Only http and https absolute URLs are recognized; the scheme match ignores case.
        int index = location.indexOf("://");
        //Case-insensitive compare
        boolean httpsPrefix = index == 5 && SCHEME_HTTPS.equalsIgnoreCase(location.substring(0, 5));
        boolean httpPrefix = index == 4 && SCHEME_HTTP.equalsIgnoreCase(location.substring(0, 4));

        if (httpPrefix || httpsPrefix) {
            //Absolute URL
            index += 3;
            String host;
            int port;
            String path;
            int pos = location.indexOf("/", index);
            if (pos == -1) {
                pos = location.length();
            }
            int pos0 = location.indexOf(":", index);
            // A colon after the first slash belongs to the path, not to a port.
            if (pos0 > pos) {
                pos0 = -1;
            }
            host = location.substring(index, pos0 > 0 ? pos0 : pos);
            // Without an explicit port, 443 or 80 is written, so the result always has a port
            // segment.
            port = pos0 > 0 ? Integer.parseInt(location.substring(pos0 + 1, pos)) : httpsPrefix ? 443 : 80;
            path = pos < location.length() ? location.substring(pos + 1) : null;
            sb.append(httpsPrefix ? SCHEME_HTTPS : SCHEME_HTTP).append("/").
                    append(host).append("/").append(port).append("/");
            if (path != null) {
                sb.append(path);
            }
        } else if (location.charAt(0) == '/') {
            //Relative URL; convert to absolute URL based on previous proxy
            sb.append(getScheme());
            sb.append("/").append(getHost());
            sb.append("/").append(getPort());
            // The location already starts with "/", so it joins the port segment directly.
            sb.append(location);
        } else {
            //Also relative URL. Not allowed.
            throw new RuntimeException("\"Relative path is not allowed in Locaiton header\"");
        }
        return sb.toString();
    }

    /**
     * Add the proxied host to each source directive of the policy.
     *
     * @param csp
     * @return the new policy
     */
    @Override
    public String getNewContentSecurityPolicy(String csp) {
        String txt = csp;
        if (txt == null) {
            return null;
        }
        String tag = "Content-Security-Policy:";
        // A full header line is also accepted; its name prefix is stripped before rewriting.
        if (txt != null && txt.startsWith(tag)) {
            txt = txt.substring(tag.length()).trim();
        }
        // Each directive is rewritten only at its first occurrence.
        txt = this.replacePolicy(txt, "child-src");
        txt = this.replacePolicy(txt, "connect-src");
        txt = this.replacePolicy(txt, "default-src");
        txt = this.replacePolicy(txt, "font-src");
        txt = this.replacePolicy(txt, "frame-src");
        txt = this.replacePolicy(txt, "img-src");
        txt = this.replacePolicy(txt, "manifest-src");
        txt = this.replacePolicy(txt, "media-src");
        txt = this.replacePolicy(txt, "object-src");
        txt = this.replacePolicy(txt, "prefetch-src");
        txt = this.replacePolicy(txt, "script-src");
        txt = this.replacePolicy(txt, "style-src");
        txt = this.replacePolicy(txt, "worker-src");
        return txt;
    }

    /**
     * Append the host to the given directive unless it is 'none'.
     *
     * @param txt
     * @param source
     * @return the new policy
     */
    private String replacePolicy(String txt, String source) {
        // The trailing space stops a match on a longer name starting the same way, such as
        // "script-src-elem".
        int index = txt.indexOf(source + ' ');
        if (index != -1) {
            // find the end of it
            int end = txt.indexOf(';', index + source.length() + 1);
            if (end == -1) {
                end = txt.length();
            }
            // 'none' must stand alone in a source list; it is detected only directly before the
            // ';' or the end.
            if (end - 6 >= 0 && "'none'".equals(txt.substring(end - 6, end))) {
                return txt;
            }
            // With host h, "img-src 'self'; x" becomes "img-src 'self' h; x"; only the host is
            // added, with no scheme or port.
            return txt.substring(0, end) + " " + host + txt.substring(end);
        }
        return txt;
    }

    @Override
    public String getServer() {
        // Always null for this class.
        return null;
    }

}
