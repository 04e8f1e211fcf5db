/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * With a thread safe dispatcher the events of one connection reach its listener one at a time.
 */
package com.adventnet.wms.nioclient;

public class NioConfManager {

    private static volatile boolean dispatcherThreadSafe;

    public static void setDispatcherThreadSafe(boolean threadSafe) {
        dispatcherThreadSafe = threadSafe;
    }

    public static boolean isDispatcherThreadSafe() {
        return dispatcherThreadSafe;
    }
}
