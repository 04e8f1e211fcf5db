/*
 * Extends attack reporting with callbacks around a handler's handshake, close and client
 * disconnect, plus boolean checks on a TCP host and port and on an HTTP header.
 */
package com.privitra.protocol;

public interface ProtocolListener extends AttackListener {
	void beforeHandshake(ProtocolHandlerInterface handler) throws Exception;

	void afterHandshake(ProtocolHandlerInterface handler) throws Exception;

	void onClose(ProtocolHandlerInterface handler);

	void onClientDisconnected(ProtocolHandlerInterface handler);

	boolean denyTCP(String host, int port);

	boolean denyHTTP(HttpHeader header);
}
