/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 */
package com.adventnet.wms.nioclient.exception;

public class NIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public NIOException(String message) {
        super(message);
    }
}
