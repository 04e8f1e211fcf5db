package com.privitra.protocol.websocket.client;

import com.privitra.tools.DataUtil;
import com.privitra.tools.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the frames that the server sends to a WebSocket client and hands each message to the
 * listener, until the server closes the connection or terminate is called.
 */
class InputHandler implements Runnable {

	private static final Logger logger = Logger.getLogger(InputHandler.class.getName());

	private final InputStream in;

	private final WebSocketListener listener;

	private volatile boolean running = true;

	InputHandler(InputStream in, WebSocketListener listener) {
		this.in = in;
		this.listener = listener;
	}

	void terminate() {
		running = false;
	}

	@Override
	public void run() {
		WebSocketData data = new WebSocketData();
		int code = 1006;
		String reason = null;
		try {
			while (running) {
				int b0 = in.read();
				int b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					break;
				}
				int opcode = b0 & 15;
				long len = b1 & WebSocket.PAYLOAD_MASK;
				if (len == 126) {
					len = DataUtil.getBigEndian16(read(2), 0);
				} else if (len == 127) {
					len = DataUtil.getBigEndian64(read(8), 0);
					if (len < 0 || len > Integer.MAX_VALUE) {
						throw new IOException("WebSocket data length is bigger than " + Integer.MAX_VALUE);
					}
				}
				byte[] payload = read((int) len);
				if (opcode == WebSocket.OPCODE_CLOSE) {
					code = payload.length >= 2 ? DataUtil.getBigEndian16(payload, 0) : 1005;
					reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : null;
					break;
				}
				if (opcode == WebSocket.OPCODE_PING || opcode == WebSocket.OPCODE_PONG) {
					continue;
				}
				data.setOpcode(opcode);
				data.setPayload(payload, (b0 & WebSocket.FIN_MASK) != 0);
				if (data.isFinal() && running) {
					if (data.isText()) {
						listener.onMessage(data.getText());
					} else {
						listener.onMessage(data.getPayload());
					}
				}
			}
		} catch (IOException e) {
			if (running) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}
		running = false;
		listener.onClose(code, reason);
	}

	private byte[] read(int len) throws IOException {
		byte[] b = new byte[len];
		StreamReader.readFully(in, b);
		return b;
	}
}
