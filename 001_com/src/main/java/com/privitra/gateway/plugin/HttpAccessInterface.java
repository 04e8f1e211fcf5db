package com.privitra.gateway.plugin;

import com.privitra.protocol.HttpException;
import com.privitra.protocol.HttpHeader;

/**
 * Implemented by a plug-in manager that checks HTTP requests: onAccess may refuse a request by
 * throwing (its status and message go to the client), afterAccess follows the request.
 */
public interface HttpAccessInterface {

	void onAccess(HttpHeader requestHeader) throws HttpException;

	void afterAccess(HttpHeader requestHeader);
}
