package com.privitra;

import java.security.NoSuchAlgorithmException;

/**
 * Receives the Remote Guard payloads of the dynamic channel manager and answers each with the
 * bytes that go back to the server.
 */
public interface ChannelListener
{
	byte[] dataReceivedInDynamicChannelManager(byte[] data, ChannelContext ctx, ConnectionInfo info, ChannelKey key, ChannelTag tag)
			throws NoSuchAlgorithmException, ForwardException;
}
