package com.privitra;

/**
 * Maps between absolute urls of one remote origin and local paths of the form
 * /PXY/[scheme]/[host]/[port][path]. toProxyUrl and toOriginalUrl convert in opposite directions.
 */
public interface ProxyRoute {
	/**
	 * Host and port of the remote origin, as they appear in the local path.
	 */
	public String getHost() ;
	public int getPort();
	public String getPath();
	/**
	 * Get local proxy request path: <b>/PXY/http/www.google.com/80/a/b/c</b>
	 * 
	 * @return
	 */
	public String toProxyPath();

	public boolean isHttps();

	public boolean isEnabled();

	/**
	 * Convert a Proxy-Local-Path to it's original absolute url. <p>
	 * The local url is like: <b>/PXY/[scheme]/[host]/[port][path]</b>. A url that
	 * does not contain the prefix of this route is returned unchanged. <p>
	 * <b>eg:</b> 
	 * <br/><b>Local-Path:</b> /PXY/https/www.google.com/443/a?k=v
	 * <br/>will return: https://www.google.com/a?k=v
	 * 
	 * @param url
	 *            url to convert, like:
	 *            - /PXY/http/www.google.com/80/a/b/c <br/>
	 * @return null for a null url; otherwise the absolute url, like:<br/>
	 *         - http://www.google.com/a/b/c <br/>
	 */
	public String toOriginalUrl(String url);

	/**
	 * Convert absolute path to Proxy-Local-Request-Path.
	 * <p>
	 * Example1: &nbsp; http://www.google.com/xxxx/xyyy<br/>
	 * the Proxy-Local-Request-Path will be: /PXY/http/www.google.com/80/xxxx/xyyy
	 * <p>
	 * Example2: &nbsp; &nbsp; /xxxx/xyyy<br/>
	 * if current Proxy-Local-Request-Path is: /PXY/http/www.google.com/80/aaa/bbb/ccc.html<br/>
	 * then the Proxy-Local-Request-Path will be: /PXY/http/www.google.com/80/xxxx/xyyy<br/>
	 * 
	 * @param url
	 *            <p>
	 *            [1]: [*]http://...<br/>
	 *            [2]: /abc/..<br/>
	 * @return the local proxy path, or null if url is null
	 * @throws ProxyException 
	 */
	public String toProxyUrl(String url) throws ProxyException;

}
