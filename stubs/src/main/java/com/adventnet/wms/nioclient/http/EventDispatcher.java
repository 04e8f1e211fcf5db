/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * Fires the timed events of the client sockets: pings and read timeouts.
 */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventDispatcher {

    private static volatile ScheduledExecutorService scheduler;

    public static synchronized void initialize(int dispatchers) {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(Math.max(1, dispatchers), r -> {
                Thread thread = new Thread(r, "nioclient-event-dispatcher");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static ScheduledFuture<?> every(long millis, Runnable event) {
        if (scheduler == null) {
            initialize(1);
        }
        return scheduler.scheduleAtFixedRate(event, millis, millis, TimeUnit.MILLISECONDS);
    }
}
