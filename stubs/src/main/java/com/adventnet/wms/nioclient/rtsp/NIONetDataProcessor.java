/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * Sizes the data path: the larger of the reader and writer counts becomes the number of socket
 * threads (selectors).
 */
package com.adventnet.wms.nioclient.rtsp;

import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

public class NIONetDataProcessor {

    public static void initialize(int readers, int writers) {
        SelectorPoolFactory.init(SelectorPoolFactory.getDefaultPort(), Math.max(readers, writers));
    }
}
