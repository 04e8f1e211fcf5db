/*
 * Contract for an HTTP handler that passes requests on to another handler, given through
 * setHandler.
 */
package com.privitra;

import com.privitra.http.handler.HttpHandlerInterface;

public interface ChainedHttpHandler extends HttpHandlerInterface {
	
	public void setHandler(HttpHandlerInterface handler);
}
