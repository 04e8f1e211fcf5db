/*
 * Echoes each text or binary frame back to the sender unchanged, after rejecting any payload
 * longer than 2048 units.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.client.ClientException;

import java.util.Map;
import java.util.logging.Logger;

public class EchoHandler extends AbstractHandler {
	private Logger logger = Logger.getLogger(EchoHandler.class.getName());

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		verifySize(data.length);

		out.send(data, 0, data.length);
	}

	private final void verifySize(int len) throws ClientException {
		// The limit is 2048 bytes for binary frames and 2048 chars for text; oversized input
		// closes the output and throws, so nothing is echoed.
		if (len > 2048) {
			String msg = "Ping message is too big:" + len;
			logger.warning(msg);
			out.close(0, null);
			throw new ClientException(msg);
		}
	}

	@Override
	public void processHandShake(String requestUri, Map<String, String> params) throws Exception {
	}

	@Override
	public void onText(String message) throws Exception {
		verifySize(message.length());

		out.send(message);
	}
}
