/*
 * Carries raw payload bytes under the fixed command name "70", whose name field is 4 bytes.
 * Incoming payloads go straight to the channel's listener. sendPayload copies the view's bytes
 * from offset 0 to its end after the prefix built by createMessage, then sends them.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class CommandMessage extends AbstractMessage {

	@Override
	public final String getCommandName() {
		return "70";
	}

	@Override
	public final int getNameLength() {
		return 4;
	}

	@Override
	public final void processPayload(DataView data) throws IOException,
         CryptoException {
		channel.listener.onData(data);
	}

	public final void sendPayload(DataView data) throws IOException,
         CryptoException {
		int size = data.getEnd();
		DataView out = createMessage(size);
		int off = out.getPosition();
		out.copyFromByteArray(data.getData(), 0, off, size);
		out.skipPosition(size);
		out.markEnd();
		sendMessage(out);
	}
}
