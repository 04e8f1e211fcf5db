/*
 * Holds one process-wide socket client and routes all primary-socket traffic through it. Outgoing
 * sends try to reconnect first when the client reports it is not connected. Incoming payloads are
 * decoded, parsed into SocketTransportObject and handed to PrimaryMessageHandler. Two static
 * fields track consecutive connection failures and shut the server down once a configured limit is
 * passed.
 */
package com.calvodex.appgateway.server.components.connection.primary;

import com.calvodex.appgateway.server.admin.AgControlPanel;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.AtSocketClient;
import com.calvodex.appgateway.server.resources.interfaces.socket.AgSocketClient;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Validators;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class AgSocketConnector {
	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgSocketConnector.class.getName());

	/**
	 * Resolved through AgServiceClassLoader.loadFirst, with an AtSocketClient instance passed as
	 * the fallback.
	 */
	private static final AgSocketClient CONNECTION = AgServiceClassLoader.loadFirst(AgSocketClient.class, new AtSocketClient());

	/**
	 * Starts at 1 and is reset to 1 by every successful connect.
	 */
	private static int consecutiveRetry = 1;

	/**
	 * Starts true, so the very first failure counts. It is false only right after a successful
	 * connect.
	 */
	private static boolean isDisconnectedPreviously = true;
	
	
	public static void handleIncomingMessage(String message) {
		if(Validators.isEmptyString.test(message)) {
			return;
		}
		// A string payload is Base64 text whose decoded bytes are read as UTF-8 before parsing.
		// Invalid Base64 makes the decoder throw IllegalArgumentException.
		SocketTransportObject transportObject =  SocketTransportObject.parse(new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8));
		PrimaryMessageHandler.handleIncoming(transportObject);
	}
	
	public static void handleIncomingMessage(JSONObject message) {
		SocketTransportObject transportObject =  SocketTransportObject.parse(message);
		PrimaryMessageHandler.handleIncoming(transportObject);
	}

	
	public static void sendMessage(SocketTransportObject socketMessage){
		// A failed reconnect does not stop the send; the message is still passed to the client.
		if(!CONNECTION.isConnected()) {
			tryConnect();
		}
		CONNECTION.sendMessage(socketMessage);
	}

	public static void sendNormalMessage(String socketMessage){
		if(!CONNECTION.isConnected()) {
			tryConnect();
		}
		CONNECTION.sendNormalMessage(socketMessage);
	}
	
	public static void sendMessage(byte[] message){
		if(!CONNECTION.isConnected()) {
			tryConnect();
		}
		CONNECTION.sendMessage(message);
	}

	protected static void tryConnect() {
		try {
			// Returning here leaves both retry fields untouched.
			if(CONNECTION.isConnected()) {
				return;
			}
			CONNECTION.connect();
			isDisconnectedPreviously = false;
			consecutiveRetry = 1;
			LOGGER.debug("[AGSocketConnector]: Retry count reset");
		} catch (ConnectException connectException) {
			LOGGER.exception(connectException);
			LOGGER.debug("[AGSocketConnector]: Retry count " + consecutiveRetry);
			// The first failure after a success only sets the flag and is not counted. Example
			// with a limit of 3 after a fresh start: the failures raise the count to 2, 3 and then
			// 4, and 4 exceeding 3 triggers the shutdown.
			if(isDisconnectedPreviously) {
				consecutiveRetry++;
				if(AgProps.SOCKET_CONSECUTIVE_RETRY_COUNT < consecutiveRetry) {
					LOGGER.info("[AGSocketConnector]: Retry count exceeded. Shutting down server.");
					AgControlPanel.shutDownServer();
				}

			}

			isDisconnectedPreviously = true;
		}
	}

	/**
	 * Unlike tryConnect, any exception here is only logged and does not feed the retry count.
	 */
	protected static void connectPSMSocket(){
		try {
			if (CONNECTION.isAGPSMConnected()) {
				return;
			}
			CONNECTION.connectPSMSocket();

		}catch(Exception e){
			LOGGER.exception(e);
		}
	}

	protected static AgSocketClient getConnector() {
		return CONNECTION;
	}

  	public static boolean isConnectionOpen() {
		return CONNECTION.isConnected();
	}

	  public static boolean isWSUpgraded() {
		return CONNECTION.isWSUpgraded();
	}
	
	public static boolean isClosed() {
		return CONNECTION.isClosed();
	}
	
	/**
	 * Connects directly, without the retry counting or shutdown that tryConnect applies.
	 */
	public static void connect() throws ConnectException {
		CONNECTION.connect();
	}



}
