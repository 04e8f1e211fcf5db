/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * What came back on a request: the upgrade's headers and the last WebSocket message.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.websocket.WSData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpResponse {

    private final HashMap<String, ArrayList<String>> headers;
    private final WSData frame;

    public HttpResponse(HashMap<String, ArrayList<String>> headers, WSData frame) {
        this.headers = headers;
        this.frame = frame;
    }

    /**
     * Header names are in lower case.
     */
    public HashMap<String, ArrayList<String>> getResponseHeaders() {
        return headers;
    }

    public WSData getWebsocketFrame() {
        return frame;
    }

    public String getResponseString() {
        return frame == null ? null : new String(frame.getData(), StandardCharsets.UTF_8);
    }
}
