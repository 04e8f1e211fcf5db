package com.privitra.proxy;

/**
 * API for proxy request processing
 *
 */
public interface ProxyInterface {
    
    /**
     * Proxy tag.
     */
    public final static String PROXY_TAG = "/PXY/";
    /**
     * Server name
     */
    public final static String NAME = "PXY";
    /**
     * Lowercase forms. getNewLocation matches schemes ignoring case but always writes these.
     * getProxyPath places the scheme right after PROXY_TAG, whose closing slash acts as the
     * separator.
     */
    public final static String SCHEME_HTTP = "http";
    public final static String SCHEME_HTTPS = "https";
    /**
     * Proxy resource tag.
     */
    public final static String PROXY_RES_TAG = PROXY_TAG + "_pxy_";
    
    /**
     * Get the server name.
     * @return
     */
    public String getServer();

    /**
     * ACCESSOR
     * @return
     */
    public String getScheme();

    /**
     * MUTATOR
     * @param scheme 
     */
    public void setScheme(String scheme);

    /**
     * ACCESSOR
     * @return
     */
    public String getHost();

    /**
     * MUTATOR
     * @param host 
     */
    public void setHost(String host);

    /**
     * Get the port number.
     * @return
     */
    public int getPort();

    /**
     * MUTATOR
     * @param port 
     */
    public void setPort(int port);

    /**
     * Get the original path in the URI of the server console.
     *
     * @return
     */
    public String getPath();

    /**
     * MUTATOR
     * @param path 
     */
    public void setPath(String path);

    /**
     * Get the proxy path: the proxy tag, the scheme, host and port, followed
     * by the original path.
     *
     * @return
     */
    public String getProxyPath();

    /**
     * Use https scheme to access server console.
     *
     * @return
     */
    public boolean isHttps();

    /**
     * Whether this proxy was derived from the referer or origin of the request
     * rather than from the request path.
     *
     * @return
     */
    public boolean isForward();

    /**
     * Set the headers that were changed by the proxy and need to be added to the
     * HTTP header.
     *
     * @param hdrs
     */
    public void setAddedHeaders(String[] hdrs);

    /**
     * Get the array of headers for the extended proxy request. Each element in
     * the array contains a header line. No CRLF is in it.
     *
     * @return an array of header lines.
     */
    public String[] getAddedHeaders();

    /**
     * This request is subject to the same-origin policy. Therefore, the
     * referrer should have path start with
     * "/PXY/${THIS-SCHEME}/${THIS-HOST}/${THIS-PORT}". Service will remove this
     * part and send it as 'Referer' to destination.
     *
     * @param referer
     * @return the new "referer"
     */
    public String getNewReferer(String referer);

    /**
     * Rewrite a Location header so that it points through the proxy.
     *
     * @param location
     * @return
     * @throws ProxyException
     */
    public String getNewLocation(String location) throws ProxyException;

    /**
     * Rewrite a Content-Security-Policy header for the proxy.
     *
     * @param csp
     * @return
     */
    public String getNewContentSecurityPolicy(String csp);

    /**
     * Hash of the scheme, host and port.
     *
     * @return
     */
    public default int getHash() {
        return new StringBuilder("ProxyGateway").append(" ").append(getScheme())
                .append("://").append(getHost())
                .append(":").append(getPort()).toString().hashCode();
    }
}
