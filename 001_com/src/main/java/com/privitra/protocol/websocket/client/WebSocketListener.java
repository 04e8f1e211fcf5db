package com.privitra.protocol.websocket.client;

/**
 * Callbacks for events of a WebSocket connection.
 */
public interface WebSocketListener {

    /**
     * Connection was closed.
     *
     * @param code
     *            The close status code
     * @param reason
     *            The close reason
     */
    public void onClose(int code, String reason);

    /**
     * Message was received.
     *
     * @param message
     *            String message received.
     */
    public void onMessage(String message);

    /**
     * Message was received.
     *
     * @param message
     *            The Byte Array of the message received.
     */
    public void onMessage(byte[] message);

    /**
     * Connection was opened and is ready to transmit.
     */
    public void onOpen();
}
