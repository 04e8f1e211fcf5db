/*
 * Stand-in: com.trilead.ssh2.channel.ChannelListener, a vendor addition to trilead-ssh2 (not in the served build222):
 * told when a session channel closes (see the stubs/ Channel).
 */
package com.trilead.ssh2.channel;

public interface ChannelListener
{
	void onClose();
}
