/*
 * Checked exception carrying only a message; ProxyRoute.toProxyUrl declares it.
 */
package com.privitra;

public final class ProxyException extends Exception {
	public ProxyException(String message){
		super(message);
	}
}
