/*
 * Implements the networking library's event callbacks for the primary socket and turns them into
 * logging, console output and connector calls. Response bodies go to
 * AgSocketConnector.handleIncomingMessage for decoding and dispatch. The websocket upgrade passes
 * the response headers to AgAuthProvider, and a failure there is logged and rethrown. A failed
 * submit leads to a reconnect only when the connector reports the socket closed. Other callbacks
 * only log.
 */
package com.calvodex.appgateway.server.components.connection.primary.listener;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Socket listener
 */
public class AtWsClientListener implements HttpRequestEventListener {

	private static final AppGatewayLogger LOGGER = AppGatewayLogger
			.getLogger(AtWsClientListener.class.getName());


	@Override
	public void onConnectError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.info("Error connecting with remote server " + httpRequestWrapper.getHost());
		// Also writes the endpoint details through printConnectionLog, so a failed target can be
		// identified from the INFO log.
		printConnectionLog(httpRequestWrapper);
	}

	@Override
	public void onReadTimeout(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.info("Read timeout ( No messages for some time ) " + httpRequestWrapper.getHost());
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onConnect(HttpRequestWrapper httpRequestWrapper) {
		// Only reports the connection; no connector state is changed here.
		ConsoleOut.println("Connected to remote server :" + httpRequestWrapper.getHost());
		LOGGER.info("Successfully established a socket connection to the remote server "
				+ httpRequestWrapper.getHost());
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onSubmit(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("Socket message ob submitted");
	}

	@Override
	public void onSubmitError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("Socket message on submit failed. Checking connection");

		try {
			if (!AgSocketConnector.isClosed()) {
				// An open socket means the failure is not a closed connection, so it is raised as
				// an unchecked exception instead of reconnecting. Only ConnectException is caught
				// below, so this exception leaves the callback.
				throw new AppGatewayRuntimeException(Helpers.Strings.append(new Object[]{"Unable to submit to the server ",httpRequestWrapper}));
			}
			// Calls connect directly, so this path skips tryConnect's retry counting and the
			// shutdown it can trigger.
			AgSocketConnector.connect();
		} catch (ConnectException exception) {
			LOGGER.exception(exception);
		}

	}

	@Override
	public void onResponse(HttpRequestWrapper httpRequestWrapper) {
		try {
			// The response string is expected to be the Base64 text that handleIncomingMessage
			// decodes. An empty string is ignored there.
			String strData = httpRequestWrapper.getResponse().getResponseString();
			AgSocketConnector.handleIncomingMessage(strData);
		} catch (Exception exception) {
			// Any failure while decoding, parsing or queuing is logged and swallowed here, so one
			// bad response does not escape the callback.
			LOGGER.exception(exception);
		}
	}

	@Override
	public void onResponseError(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onResponseError :" + httpRequestWrapper);

	}

	@Override
	public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onWriteRefill :" + httpRequestWrapper);

	}

	@Override
	public void onDisconnect(HttpRequestWrapper httpRequestWrapper,
			int errorCode) {
		// The error code is logged exactly as the library passes it.
		LOGGER.info(new Object[]{"Disconnected from the remote server "
				+ httpRequestWrapper.getHost(), " error-code :" + errorCode});
		ConsoleOut.println("Disconnected from the remote server "+ httpRequestWrapper.getHost());
		LOGGER.debug(httpRequestWrapper.toString());
	}

	@Override
	public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
		LOGGER.debug("onPingSent: " + httpRequestWrapper.toString());
	}

	@Override
	public void onPongReceived(HttpRequestWrapper httpRequestWrapper,
			byte[] bytes) {
		// The pong payload is turned into a String with the platform default charset.
		LOGGER.debug("onPongReceived: " + httpRequestWrapper.toString()
				+ " bytes: " + new String(bytes));
	}

	@Override
	public void onWSUpgrade(HttpRequestWrapper httpRequestWrapper) {
		HashMap<String, ArrayList<String>> hashMap = httpRequestWrapper
				.getResponse().getResponseHeaders();
		try {
			// The upgrade headers are processed here. Any exception is logged, reported on the
			// console and rethrown as AppGatewayRuntimeException.
			AgAuthProvider.getInstance().onConnectionUpgrade(hashMap);
			// Reads the connector's upgraded and open flags at this moment, after the auth step
			// has run.
			ConsoleOut.println("Connected to remote server :" + httpRequestWrapper.getHost() + " | upgraded:"+ AgSocketConnector.isWSUpgraded() +" | open:"+ AgSocketConnector.isConnectionOpen());
			LOGGER.info("Successfully established a socket connection to the remote server "
					+ httpRequestWrapper.getHost());
			printConnectionLog(httpRequestWrapper);
		} catch (Exception exception) {
			ConsoleOut.println("Unable to upgrade [handshake failed] socket request :" + httpRequestWrapper.getHost());
			LOGGER.exception(exception);
			throw new AppGatewayRuntimeException(exception);
		}
	}

	/**
	 * Writes the endpoint of a request as one INFO line, for example
	 * "[HOST]:h,[PORT]:443,[ISHTTPS]:true,[URL]:u,[URI]/p". The URI tag has no colon after it.
	 */
	public static void printConnectionLog(HttpRequestWrapper httpRequestWrapper){
		String host = httpRequestWrapper.getHost();
		int port = httpRequestWrapper.getPort();
		boolean isHttps = httpRequestWrapper.isHttps();
		String url = httpRequestWrapper.getURL();
		String uri = httpRequestWrapper.getRequestURI();

		// Construct the log message
		String logMessage = String.format(
				"[HOST]:%s,[PORT]:%d,[ISHTTPS]:%b,[URL]:%s,[URI]%s",
				host, port, isHttps, url, uri
		);
		LOGGER.log(Level.INFO,logMessage);
	}
}
