/*
 * Implements each handler callback as an empty method, so handshakes and text or binary frames it
 * receives trigger no action.
 */
package com.privitra.websocket.handler;

import java.util.Map;

public class ContainerHandler extends AbstractHandler {

	@Override
	public void onText(String message) throws Exception {
	}

	@Override
	public void processHandShake(String requestUri, Map<String, String> params) throws Exception {
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}
}
