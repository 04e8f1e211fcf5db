/*
 * Declares the contract for a gateway socket client: connecting and disconnecting, checking its
 * state, sending messages as objects, strings or bytes, and running a separate PSM socket.
 */
package com.calvodex.appgateway.server.resources.interfaces.socket;

import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;

import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface AgSocketClient {
    /**
     * Interface fields are implicitly public static final, so this single flag, starting false, is
     * shared by every implementation and every caller.
     */
    AtomicBoolean CAN_SEND_MESSAGES = new AtomicBoolean(false);

    boolean isConnected();

    boolean isWSUpgraded();

    void connect() throws ConnectException;

    void disConnect();

    void init() throws InstantiationException;

    void sendMessage(SocketTransportObject socketTransportObject);

    void sendNormalMessage(String message);

    void sendMessage(String message);

    void sendMessage(byte[] message);

    boolean isClosed();

    boolean isAGPSMConnected();

    void connectPSMSocket();

    void disconnectPSMSocket();
}
