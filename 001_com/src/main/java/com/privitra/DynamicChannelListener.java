package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * A dynamic virtual channel listener on the drdynvc channel: DynamicChannel reads the DVC PDUs
 * and hands the opened channels and their data on under the listener's names.
 */
public abstract class DynamicChannelListener extends DynamicChannel {

	public abstract boolean isChannelOpen(String name);

	public abstract void openChannel(String name, int channelId);

	public abstract void sendData(int channelId, DataView view) throws IOException, CryptoException;

	public abstract boolean hasChannelId(int channelId);

	@Override
	public boolean hasChannel(String name) {
		return isChannelOpen(name);
	}

	@Override
	public void createChannel(String name, int id) {
		openChannel(name, id);
	}

	@Override
	public void onData(int id, DataView data) throws IOException, CryptoException {
		sendData(id, data);
	}
}
