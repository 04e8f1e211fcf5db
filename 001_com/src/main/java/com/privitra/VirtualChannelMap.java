package com.privitra;

import com.privitra.tools.NumberUtil;

import java.util.HashMap;
import java.util.Map;

import net.renvatec.mcs.AbstractChannel;

/**
 * Virtual channel list class
 * This class is used to manage the opened virtual channels
 */
public final class VirtualChannelMap
{
	public Map<String, AbstractChannel> channels = new HashMap<String, AbstractChannel>();
	
	/**
	 * Create virtual channels
	 * This function will create the virtual channel
	 *
	 * @param nameList Host send configure information, this parameter is the In Virtual Channels
	 * @param optionList A list of virtual channel options
	 * @param rdpEventHandler RDP Event handler, used to dispatch the virtual channel data from server
	 */
	public static VirtualChannelMap createChannels(String nameList, String optionList, RdpEventHandler rdpEventHandler)
	{
		VirtualChannelMap virtualChannels = new VirtualChannelMap();
		
		// An empty nameList still yields one channel, with an empty name.
		String[] names = nameList.split(","); // nameList is channel names separated by comma.
		String[] options;
		
		// channelOptions and channel names are paired with each other.
		if ((optionList != null) && (optionList.length() != 0))
			options = optionList.split(",");
		else
			options = new String[names.length];

		int channelLength = names.length;
		for (int i = 0; i < channelLength; i++)
		{
			// Options pair with names by index. Fewer options than names throws here, and extra
			// options are ignored. An empty or missing option gives 0, which VirtualChannel
			// replaces with its default flags.
			String optionString = options[i];
			int opt = 0;
			if ((optionString != null) && (optionString.length() != 0))
				opt = NumberUtil.parseInt(optionString);

			AbstractChannel virtualChannel = new VirtualChannel(names[i], opt, rdpEventHandler);
			// A repeated name replaces the earlier channel.
			virtualChannels.channels.put(virtualChannel.getName(), virtualChannel);
		}
		
		return virtualChannels;
	}
}
