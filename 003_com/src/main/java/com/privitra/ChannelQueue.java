/*
 * Keeps the virtual channels in insertion order, numbering each one as it is added and passing a
 * secure layer to all of them.
 */
package com.privitra;

import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.SecureLayer;

public final class ChannelQueue {
	public ArrayList<AbstractChannel> channels = new ArrayList<AbstractChannel>();
	
	public final AbstractChannel getChannel(int index) {
		return this.channels.get(index);
	}
	
	public final boolean addChannel(AbstractChannel channel) {
		// Ids follow list position: the first channel gets 1004, the second 1005.
		channel.setChannelId(1004 + this.channels.size());
		this.channels.add(channel);
		return true;
	}
	
	public final void registerSecureLayer(SecureLayer secureLayer) {
		for (int i = 0, length = this.channels.size(); i < length;) {
			this.channels.get(i++).registSecureLayer(secureLayer);
		}
	}
}
