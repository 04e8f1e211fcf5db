/*
 * Stand-in for com.trilead.ssh2.channel.ChannelListener, a vendor addition to trilead-ssh2: told when a session channel
 * closes (see the stubs/ Channel, which watches ganymed-ssh2's session for it).
 */
package com.trilead.ssh2.channel;

public interface ChannelListener {
    void onClose();
}
