/*
 * Builds a set of virtual channels from a comma-separated name list and a parallel comma-separated
 * list of numeric flags, keyed by channel name.
 */
package com.privitra;

import java.util.HashMap;
import java.util.Map;

import net.renvatec.mcs.AbstractChannel;

public final class ChannelSet
{
    public Map<String, AbstractChannel> channels;
    
    public ChannelSet() {
        this.channels = new HashMap<String, AbstractChannel>();
    }
    
    /**
     * Entry i of options gives the flags for name i, so a non-empty options string needs an entry
     * for every name. For names "a,b" and options ",5", channel a gets flags 0, which
     * VirtualChannel replaces with its default, and b gets 5. A non-numeric entry throws
     * NumberFormatException, and with duplicate names the last channel is kept.
     */
    public static ChannelSet createChannels(final String names, final String options, final AudioSink handler) {
        final ChannelSet cs = new ChannelSet();
        final String[] virtualChannels = names.split(",");
        final int len = virtualChannels.length;
        String[] opts = null;
        if (options != null && options.length() != 0) {
            opts = options.split(",");
        }
        else {
            opts = new String[len];
        }
        for (int i = 0; i < len; ++i) {
            int flags = 0;
            if (opts[i] != null && opts[i].length() != 0) {
                flags = Integer.parseInt(opts[i]);
            }
            final AbstractChannel channel = new VirtualChannel(virtualChannels[i], flags, handler);
            cs.channels.put(channel.getName(), channel);
        }
        return cs;
    }
}
