/*
 * Handles callbacks for the PSM socket, a websocket over which remote sessions are opened, closed
 * and kept alive. Each incoming frame is split by extractMetaData into a session id and a payload.
 * Text payloads are then routed by their content: a ping is answered with a pong, protocol opens a
 * remote connection under that id, terminate ends a handshake connection, and close closes the
 * session. On upgrade the listener flushes MessageBuffer and starts the server-port lookup on
 * another thread. A connect error clears AtSocketClient's PAM-connected flag.
 */
package com.calvodex.appgateway.server.components.connection.primary.listener;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.websocket.WSData;
import com.calvodex.appgateway.server.admin.plugin.SparkPAMHandshake;
import com.calvodex.appgateway.server.components.buffer.MessageBuffer;
import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.AtSocketClient;
import com.calvodex.appgateway.server.connector.PAMHTTPSConnector;
import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class PAMAGSparkSocketListener implements HttpRequestEventListener {
	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(PAMAGSparkSocketListener.class.getName());
	private static final String PROTOCOL = "protocol:";
	private static final String CLOSE_SIGNAL = "close:";
	private static final String TERMINATE = "terminate:";
	private static final String PING = ":PING";
	private static final String PONG = ":PONG";
	/**
	 * Read once when the class loads, and false when the property is not set.
	 */
	private static final boolean IS_DEBUG_ON = ApplicationProperty.getBoolean("app_gateway.enable_debug", false);

	@Override
	public void onConnectError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.info("[PAMAGSparkSocketListener.onConnectError]: Error connecting with remote server " + httpRequestWrapper.getHost());
		// Clears the connected flag so later state checks see the socket as down.
		AtSocketClient.setIsAgPAMConnected(false);
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onReadTimeout(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.info("Read timeout ( No messages for some time ) " + httpRequestWrapper.getHost());
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onConnect(HttpRequestWrapper httpRequestWrapper) {
		ConsoleOut.println("Connected to remote server : " + httpRequestWrapper.getHost());
		LOGGER.info("Successfully established a socket connection to the remote server " + httpRequestWrapper.getHost());
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onWSUpgrade(HttpRequestWrapper httpRequestWrapper) {
		httpRequestWrapper.getResponse().getResponseHeaders();
		try {
			ConsoleOut.println("PSM socket connected : " + httpRequestWrapper.getHost());
			// Buffered messages are flushed as soon as the socket is upgraded, before the port
			// lookup starts.
			MessageBuffer.flush();
			// The port lookup runs through AppGatewayThreadUtil.runInNewThread, off the callback
			// thread, with a five-second argument.
			AppGatewayThreadUtil.runInNewThread(() -> PAMHTTPSConnector.getNettyServerPort(), 5, TimeUnit.SECONDS);
			LOGGER.info("Successfully established a PSM socket connection to the remote server " + httpRequestWrapper.getHost());
			LOGGER.debug(httpRequestWrapper.toString());
		} catch (Exception exception) {
			ConsoleOut.println("Unable to upgrade [handshake failed] spark socket request : " + httpRequestWrapper.getHost());
			LOGGER.exception(exception);
			// A failure is logged, reported on the console and rethrown wrapped, as the primary
			// listener does.
			throw new AppGatewayRuntimeException(exception);
		}
	}

	@Override
	public void onDisconnect(HttpRequestWrapper httpRequestWrapper, int errorCode) {
		LOGGER.log(Level.INFO, "PSM socket disconnected. errorCode - " + errorCode);
		ConsoleOut.println("PSM socket disconnected.");
	}

	@Override
	public void onSubmit(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("Socket message onSubmit");
	}

	@Override
	public void onSubmitError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("Socket message on submit error");
	}

	/**
	 * Pairs a frame's session id with its payload bytes. The array is stored as given.
	 */
	static class MetaData {
		private final String id;
		private final byte[] message;

		public MetaData(String id, byte[] message) {
			this.id = id;
			this.message = message;
		}

		public String getId() {
			return id;
		}

		public byte[] getMessage() {
			return message;
		}
	}

	// Frames are "<id>\n<payload>", except terminate and ping frames which carry no id
	private MetaData extractMetaData(byte[] message) {
		// The whole frame is read with the platform default charset, while the id below is decoded
		// as UTF-8.
		String asString = new String(message);
		// Terminate and ping frames bypass the newline split and keep the whole frame as payload.
		// Example: "terminate:x" gets id TERMINATE and payload "terminate:x", so onResponse still
		// sees the prefix and passes "x".
		if(asString.startsWith(TERMINATE)){
			return new MetaData(TERMINATE, message);
		}
		if(PING.equals(asString)) {
			return new MetaData(PING, message);
		}
		// Only the first newline matters, so the payload itself may contain further newlines.
		int delimiterIndex = -1;
		for(int i = 0; i < message.length; i++) {
			if (message[i] == '\n') {
				delimiterIndex = i;
				break;
			}
		}
		// For the frame "s1\nclose:" the id is "s1" and the payload is "close:"; a frame with no
		// newline has an empty id and is all payload.
		String id = new String(Arrays.copyOfRange(message, 0, Math.max(delimiterIndex, 0)), StandardCharsets.UTF_8);
		// With no newline found, delimiterIndex + 1 is 0, so the whole frame becomes the payload.
		byte[] actualMessage = Arrays.copyOfRange(message, delimiterIndex + 1, message.length);
		return new MetaData(id, actualMessage);
	}

	@Override
	public void onResponse(HttpRequestWrapper httpRequestWrapper) {
		// Binary frames are parsed too, but only text frames lead to any action below.
		WSData data = httpRequestWrapper.getResponse().getWebsocketFrame();
		boolean isString = data.isStringData();
		byte[] message = data.getData();

		MetaData metaData = extractMetaData(message);
		String id = metaData.getId();
		byte[] messageAsByte = metaData.getMessage();

		try {
			if(isString) {
				String messageAsString = new String(messageAsByte);
				// The exact ping frame is answered with the pong string on the PAM socket.
				if(messageAsString.equals(PING)) {
					AtSocketClient.getAGPAMSocket().write(PONG);
				} else if(messageAsString.startsWith(PROTOCOL)) {
					LOGGER.info("Protocol message received from PAM");
					// Example: the frame "s1\nprotocol:abc" opens a remote connection for id "s1"
					// with "abc".
					AtSocketClient.newRemoteConnection(id, messageAsString.substring(PROTOCOL.length()));
				} else if(messageAsString.startsWith(TERMINATE)) {
					LOGGER.info("Terminate message received from PAM");
					SparkPAMHandshake.terminateConnection(messageAsString.substring(TERMINATE.length()));
				} else if(CLOSE_SIGNAL.equals(messageAsString)) {
					LOGGER.info("Close signal received from PAM for session: " + id);
					AtSocketClient.closeConnection(id);
				}
			}
		} catch (Exception e) {
			// Failures in any branch are logged and not rethrown, so the socket keeps receiving
			// frames.
			LOGGER.exception(e);
		}
	}

	@Override
	public void onResponseError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onResponseError : " + httpRequestWrapper);
	}

	@Override
	public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onWriteRefill : " + httpRequestWrapper);
	}

	@Override
	public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onPingSent: " + httpRequestWrapper.toString());
	}

	@Override
	public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
		LOGGER.debug("onPingReceived: " + httpRequestWrapper.toString() + " bytes: " + new String(bytes));
	}
}
