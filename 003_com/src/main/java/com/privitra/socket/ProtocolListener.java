package com.privitra.socket;

import com.privitra.ProtocolException;
import com.privitra.websocket.handler.HandlerInterface;

/**
 * Told of the events of a connection of the socket server: protocol errors and the end of its handler.
 * The server hands it to each handler it starts, so it is a protocol listener too.
 */
public interface ProtocolListener extends com.privitra.protocol.ProtocolListener {

	void onProtocolException(ProtocolException e);

	void onError(HandlerInterface handler);

	void onHandlerError(HandlerInterface handler);

	void onClose(HandlerInterface handler);

	void onHandlerClosed(HandlerInterface handler);
}
