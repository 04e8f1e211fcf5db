/*
 * Keeps gateway channels in a map keyed by each channel's getName() value: registerChannel stores
 * non-null channels and findChannel reads them back by that name.
 */
package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
* Gateway Channel list class
* This class is used to manage the gateway channels opened
*/
public class GatewayChannelList
{
	private Map<String, AbstractGatewayChannel> channels = new HashMap<String, AbstractGatewayChannel>();
	private static final Logger LOGGER = Logger.getLogger(GatewayChannelList.class.getName());
	
	public final void registerChannel(AbstractGatewayChannel channel)
	{
		if(channel != null)
		{
			AbstractGatewayChannel tmp = channels.get(channel.getName());
			// A second channel with a name already present replaces the first; the clash is only
			// logged, not rejected.
			if(tmp != null)
			{
				LOGGER.severe("Muti channels with same name:"+channel.getName());
			}
			
			channels.put(channel.getName(), channel);
		}
	}
	
	public final AbstractGatewayChannel findChannel(String channelName)
	{
		// Gives null for a name that was never registered.
		return channels.get(channelName);
	}
}
