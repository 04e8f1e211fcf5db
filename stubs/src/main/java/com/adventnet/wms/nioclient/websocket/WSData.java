/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * One WebSocket message: text or binary.
 */
package com.adventnet.wms.nioclient.websocket;

public class WSData {

    private final boolean stringData;
    private final byte[] data;

    public WSData(boolean stringData, byte[] data) {
        this.stringData = stringData;
        this.data = data;
    }

    public boolean isStringData() {
        return stringData;
    }

    public byte[] getData() {
        return data;
    }
}
