package com.privitra.socket;

import com.privitra.ProtocolException;
import com.privitra.websocket.handler.HandlerInterface;

/**
 * Told of the events of a connection of the socket server: protocol errors and the end of its handler.
 */
public interface ProtocolListener {

	void onProtocolException(ProtocolException e);

	void onError(HandlerInterface handler);

	void onHandlerError(HandlerInterface handler);

	void onClose(HandlerInterface handler);

	void onHandlerClosed(HandlerInterface handler);
}
