/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * Runs the listener calls (connect, upgrade, response, disconnect) off the socket threads.
 */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkEventProcessor {

    private static volatile ExecutorService executor;

    public static synchronized void initialize(int processors) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(Math.max(1, processors), r -> {
                Thread thread = new Thread(r, "nioclient-event-processor");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static void process(Runnable event) {
        if (executor == null) {
            initialize(1);
        }
        executor.execute(event);
    }
}
