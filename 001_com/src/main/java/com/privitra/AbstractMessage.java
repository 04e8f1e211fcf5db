/*
 * Base for typed messages sent over a SecureChannel. Subclasses supply a command name, its fixed
 * byte length and how incoming payloads are handled. createMessage starts each outgoing buffer
 * with the two length fields and the name. setChannel must run before sendMessage or a subclass
 * uses the channel.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class AbstractMessage {

	private int messageId = 1;
	protected SecureChannel channel;

	public abstract int getNameLength();

	public abstract String getCommandName();

	public abstract void processPayload(DataView data) throws IOException,
			CryptoException;

	public final void setChannel(SecureChannel channel) {
		this.channel = channel;
	}

	protected final DataView createMessage(int sizeOfData) {
		int commandNameLength = getNameLength();
		// The 8 extra bytes hold the two 32-bit length fields; e.g. 10 payload bytes with a 4-byte
		// name need 22 bytes.
		int allMessageSize = sizeOfData + commandNameLength + 8;
		DataView out = new DataView(allMessageSize);
		out.setLittleEndian32(commandNameLength);
		out.setLittleEndian32(sizeOfData);
		out.setUnicodeString(getCommandName(), commandNameLength);
		return out;
	}

	public final void sendMessage(DataView message) throws IOException,
			CryptoException {
		channel.sendData(message);
	}
}
