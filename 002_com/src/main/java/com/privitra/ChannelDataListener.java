/*
 * Callback handed a channel's received data view; failures raise ChannelException.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public interface ChannelDataListener {
	public void dataReceivedInChannel(DataView dataview) throws ChannelException;
}
