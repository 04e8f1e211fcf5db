/*
 * Runnable protocol session with setters for its listener, arguments, basic auth, SSL and client
 * IP.
 */
package com.privitra.protocol;

public interface Protocol extends Runnable {
	void setListener(ProtocolListener listener);

	void setArgs(GetValue args);

	GetValue getArgs();

	void setBasicAuth(boolean basicAuth);

	void stop();

	void setSSL(boolean ssl);

	void setClientIp(String clientIp);
}
