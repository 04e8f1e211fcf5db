/*
 * Stand-in for com.trilead.ssh2.channel.Channel of the vendor's trilead-ssh2 build, for its vendor addition setListener: the
 * listener is told once, on a thread of its own, when the session channel closes (the server closes it, the connection drops
 * or the session is closed here). The served ganymed-ssh2 has no channel listener: a daemon thread waits in
 * ch.ethz.ssh2.Session.waitForCondition for ChannelCondition.CLOSED.
 */
package com.trilead.ssh2.channel;

import java.io.IOException;

public class Channel {
    private final ch.ethz.ssh2.Session session;

    public Channel(ch.ethz.ssh2.Session session) {
        this.session = session;
    }

    public void setListener(ChannelListener listener) {
        Thread watcher = new Thread(() -> {
            try {
                session.waitForCondition(ch.ethz.ssh2.ChannelCondition.CLOSED, 0);
            } catch (IOException e) {
                // the connection is gone: the channel with it
            }
            listener.onClose();
        }, "ChannelListener");
        watcher.setDaemon(true);
        watcher.start();
    }
}
