/*
 * Adds to HttpHandlerInterface one setter that takes another handler instance.
 */
package com.privitra.http.handler;

public interface HttpDispachHandler extends HttpHandlerInterface {
	void setHandler(HttpHandlerInterface handler);
}
