/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * Holds the netty event loops (one selector each) that carry the client sockets.
 */
package com.adventnet.wms.nioclient.http;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class SelectorPoolFactory {

    private static volatile EventLoopGroup group;
    private static volatile int defaultPort = 443;

    public static synchronized void init(int port, int selectors) {
        defaultPort = port;
        if (group == null) {
            group = new NioEventLoopGroup(Math.max(1, selectors), r -> {
                Thread thread = new Thread(r, "nioclient-selector");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static EventLoopGroup getGroup() {
        if (group == null) {
            init(defaultPort, 1);
        }
        return group;
    }

    public static int getDefaultPort() {
        return defaultPort;
    }
}
