package com.privitra.http.handler;

/**
 * Global parameter used by users
 * 
 *
 */
public interface HandlerParameter {
	
	/**
	 * Interface fields are implicitly public static final, so implementers see this constant
	 * unqualified.
	 */
	public static final String GATEWAY_PASSWORD = "gatewayPwd";

}
