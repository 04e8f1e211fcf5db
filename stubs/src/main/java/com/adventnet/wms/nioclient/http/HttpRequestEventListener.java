/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 */
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener {

    void onConnect(HttpRequestWrapper request);

    void onConnectError(HttpRequestWrapper request);

    void onSubmit(HttpRequestWrapper request);

    void onSubmitError(HttpRequestWrapper request);

    void onWSUpgrade(HttpRequestWrapper request);

    void onResponse(HttpRequestWrapper request);

    void onResponseError(HttpRequestWrapper request);

    void onReadTimeout(HttpRequestWrapper request);

    void onWriteRefill(HttpRequestWrapper request);

    void onDisconnect(HttpRequestWrapper request, int errorCode);

    void onPingSent(HttpRequestWrapper request);

    void onPongReceived(HttpRequestWrapper request, byte[] data);
}
