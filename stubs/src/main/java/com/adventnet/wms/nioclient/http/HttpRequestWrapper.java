/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * The view of a request that its listener gets.
 */
package com.adventnet.wms.nioclient.http;

public interface HttpRequestWrapper {

    String getHost();

    int getPort();

    boolean isHttps();

    String getURL();

    String getRequestURI();

    HttpResponse getResponse();
}
