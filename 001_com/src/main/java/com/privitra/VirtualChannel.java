package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Virtual channel class
 * This virtual channel class receives data from the host and passes it to the RDP event handler.
 *
 */
public class VirtualChannel extends AbstractChannel
{
	private String channelName;
	private int channelFlags;
	private RdpEventHandler channelHost;
	private static final Logger LOGGER = Logger.getLogger(VirtualChannel.class.getName());

	public VirtualChannel(String name, int flags, RdpEventHandler host)
	{
		channelName = name;
		// A zero from the option list never reaches the channel as zero, so zero flags cannot be
		// requested.
		if (flags == 0)
			flags = 0xC0000000; // CHANNEL_OPTION_INITIALIZED | CHANNEL_OPTION_ENCRYPT_RDP
		
		channelFlags = flags;
		channelHost = host;
	}
	
	@Override
	public String getName()
	{
		return channelName;
	}
	
	@Override
	public int getFlags()
	{
		return channelFlags;
	}
	
	/**
	 * Passes the data received from the host to the RDP event handler.
	 *
	 * @param data Data received from host
	 *
	 */
	@Override
	public void process(DataView data) throws IOException, InterruptedException, CryptoException, ProtocolException2
	{
		// Logs the unread byte count (end minus position) at INFO for every packet.
		LOGGER.info("VC Data from host, lenth="+(data.getEnd()-data.getPosition()));
		// channelHost must be non-null. This method does not move the position before handing the
		// data on.
		channelHost.processChannel(data,channelName);
	}
	
	@Override
	public void open()
	{
		;
	}
	
	@Override
	public void close()
	{
		;
	}
	
}
