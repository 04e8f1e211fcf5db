/*
 * Contract the websocket layer uses to drive a handler: set its output, run the handshake, pass it
 * text and binary messages and disconnect events, and close it. The ARG_ constants are the keys of
 * the handshake properties.
 */
package com.privitra.websocket.handler;

import com.privitra.ProtocolListenable;
import com.privitra.http.RequestHeader;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

/**
 * Message handler
 */
public interface HandlerInterface extends ProtocolListenable {


    /* report client ip and host info to message handler */
    static final String ARG_CLIENT_IP = "__ip";
    static final String ARG_HOST = "__host";
    /**
     * Its value is read by sessionInfoJson as '&'-separated name=value pairs.
     */
    static final String ARG_CLIENT_PROPERTIES = "__clientProperties";
    /**
     * onHandShake stores the request header's string form under this key when a header was set.
     */
    static final String ARG_HTTP_HEADER = "__httpHeader";

    void setOutput(OutputInterface out);

    void onHandShake(String action, String host, String origin) throws Exception;

    void onTextReceived(String message) throws Exception;

    void exit();

    void onBinaryReceived(byte[] message) throws Exception;

    void setSessionId(String newSessionId);

    String toJson();

    void onClientDisconnected();

    void showMessage(Message message) throws IOException;

    void showMessage(String message) throws IOException;
    
    void setHeader(RequestHeader header);

}
