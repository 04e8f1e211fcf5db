/*
 * Handles remdesk sub-channel "70" and relays raw payloads between it and the session's chat
 * channel. handle passes incoming data to the chat channel reached through the controlHandler's
 * session and logs send failures. forwardData wraps a buffer as a "70" message and sends it.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Level;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class RemoteDataMessage extends ChannelMessage
{
	@Override
	public final String getChannelId()
	{
		return "70";
	}

	@Override
	public final int getHeaderSize()
	{
		return 4;
	}

	@Override
	public final void handle(DataView dataIn) throws IOException, CryptoException
	{
		ControlHandler cli = channel.controlHandler;

		DataView viewIn = dataIn;

		ControlHandler controlHandler = cli;

		try {
			RdpWebSocketHandler.getChatChannel(controlHandler.session).sendData(viewIn);
		} catch (IOException e) {
			RdpWebSocketHandler.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public final void forwardData(DataView data) throws IOException, CryptoException
	{
		// Copies from byte 0 up to the view's end, regardless of its start or position; e.g. end
		// 100 sends 100 bytes.
		int cvLen = data.getEnd();
		DataView viewOut = newMessage(cvLen);
		viewOut.copyFromByteArray(data.getData(), 0, viewOut.getPosition(), cvLen);
		viewOut.skipPosition(cvLen);
		viewOut.markEnd();
		send(viewOut);
	}

}
