package com.privitra.http.handler;

/**
 * Lets callers ask whether a request goes to a proxied server once the header is known.
 */
public interface Proxyable {
	
	
	/**
	 * The header must be set first.
	 * @return If current request will be proxied. 
	 */
	public boolean isProxied();
}
