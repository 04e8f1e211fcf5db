/*
 * Keeps registered channels in a list and maps each one to an MCS channel id of 1004 plus its list
 * index, so the order of register calls fixes the ids. Incoming data is routed to a channel by id.
 * The secure layer and close are passed on to every registered channel.
 */
package net.renvatec.mcs;

import com.privitra.ProcessException;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class ChannelFactory
{
	public final static int MAX_CHANNELS = 5;
	private ArrayList<AbstractChannel> channels = new ArrayList<AbstractChannel>();

	public int getChannelCount()
	{
		return channels.size();
	}
	
	public int getChannelId(int index)
	{
		return index + 1004;
	}
	
	public AbstractChannel channel(int idx)
	{
		return channels.get(idx);
	}

	public AbstractChannel findChannelByNo(int channelno)
	{
		// Uses the same mapping as getChannelById, so id 1005 gives index 1. An id below 1004 or
		// past the last channel makes ArrayList.get throw IndexOutOfBoundsException.
		return channels.get(channelno - 1003 - 1);
	}
	
	public void clear()
	{
		channels.clear();
	}
	
	public boolean register(AbstractChannel channel)
	{
		// channel ids start right after the MCS global channel (1003)
		channel.setChannelId(1004 + channels.size());
		channels.add(channel);

		return true;
	}
	
	private final AbstractChannel getChannelById(int id)
	{
		return channels.get(id - 1 - 1003);
	}
	
	public final AbstractChannel getChannelByName(String name)
	{
		int size = channels.size();

		for(int i = 0; i < size; i++)
		{
			// Returns the first channel whose name matches exactly, or null when none does.
			if(channels.get(i).getName().equals(name))
				return channels.get(i);
		}

		return null;
	}
	
	public void process(DataView value, int channelId) throws ProcessException, IOException, CryptoException, InterruptedException
	{
		getChannelById(channelId).processData(value);
	}

	public void registSecureLayer(SecureLayer secure)
	{
		int size = channels.size();

		for(int i = 0; i < size; i++)
		{
			channels.get(i).registSecureLayer(secure);
		}
	}

	public void close()
	{
		int size = channels.size();

		for(int i = 0; i < size; i++)
		{
			channels.get(i).close();
		}
	}
}
