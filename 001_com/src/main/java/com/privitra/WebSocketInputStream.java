/*
 * Adapts a WebSocket to an InputStream of binary frame payloads. Each read returns bytes from at
 * most one frame. When a payload is longer than the caller's len, the rest is kept and returned by
 * the following reads before another frame is fetched.
 */
package com.privitra;

import com.privitra.protocol.websocket.client.WebSocket;
import com.privitra.protocol.websocket.client.WebSocketData;

import java.io.IOException;
import java.io.InputStream;

public final class WebSocketInputStream extends InputStream {
    private WebSocket socket;
    private WebSocketData frame = new WebSocketData();
    private byte[] residual;

    public WebSocketInputStream(WebSocket socket) {
        this.socket = socket;
    }

    /**
     * Single-byte reads always throw, so callers must use the array form.
     */
    @Override
    public final int read() throws IOException {
        throw new IOException("Not supported");
    }

    @Override
    public final int read(byte[] buff, int off, int len) throws IOException {
        byte[] data;

        if (this.residual != null) {
            data = this.residual;
            this.residual = null;
        } else {
            this.socket.read(this.frame);

            // Text and control frames end reading with an IOException.
            if (!this.frame.isBinary()) {
                throw new IOException("Must be binary data: " + this.frame.getOpcode());
            }

            data = this.frame.getPayload();
        }

        int dataLength = data.length;

        // Example: a 10-byte payload with len 4 returns 4 and keeps 6, then the next read with len
        // 4 returns 4 and keeps 2. An empty payload returns 0.
        if (dataLength <= len) {
            System.arraycopy(data, 0, buff, off, dataLength);
            return dataLength;
        }

        System.arraycopy(data, 0, buff, off, len);

        int residualLength = dataLength - len;
        this.residual = new byte[residualLength];
        System.arraycopy(data, len, this.residual, 0, residualLength);

        return len;
    }

    @Override
    public final void close() {
        this.socket.close();
    }
}
