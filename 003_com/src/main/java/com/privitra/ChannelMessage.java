/*
 * Base for one sub-channel of the remdesk channel: each subclass supplies its id and header size,
 * handles incoming payloads, and builds replies with newMessage before sending them through the
 * RemdeskChannel given by setChannel, which must be set before send.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class ChannelMessage
{
	protected RemdeskChannel	channel;

	public abstract String getChannelId();

	public abstract int getHeaderSize();

	public abstract void handle(DataView dataIn) throws IOException, CryptoException;

	public final void setChannel(RemdeskChannel channel)
	{
		this.channel = channel;
	}

	protected final DataView newMessage(int cvLen)
	{
		final int hdrLength = getHeaderSize();
		DataView result;
		// The 8 extra bytes hold the two 32-bit length fields; e.g. header size 4 with cvLen 12
		// gives a 24-byte view.
		result = new DataView(hdrLength + cvLen + 8);

		// 1 CbHdr
		// 2 CbLen
		// 3 cvId
		result.setLittleEndian32(hdrLength);
		result.setLittleEndian32(cvLen);
		result.setUnicodeString(getChannelId(), hdrLength);

		return result;
	}

	public final void send(DataView data) throws IOException, CryptoException
	{
		channel.sendData(data);
	}
}
