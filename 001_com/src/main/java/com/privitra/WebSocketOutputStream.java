/*
 * Adapts a WebSocket to an OutputStream: each array write becomes one socket.send call,
 * single-byte writes throw, and close closes the socket.
 */
package com.privitra;

import com.privitra.protocol.websocket.client.WebSocket;

import java.io.IOException;
import java.io.OutputStream;

public final class WebSocketOutputStream extends OutputStream {
    private WebSocket socket;

    public WebSocketOutputStream(WebSocket socket) {
        this.socket = socket;
    }

    @Override
    public final void write(int b) throws IOException {
        throw new IOException("Not Supported, use write (byte b[] .. instead");
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        // No buffering here; offset and length go straight to send.
        this.socket.send(data, offset, length);
    }

    @Override
    public final void close() {
        this.socket.close();
    }
}
