/*
 * Keeps gateway channels in a map keyed by each channel's own name, so a later channel whose name
 * is already present replaces the earlier one after a severe log line.
 */
package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ChannelRegistry
{
    public Map<String, AbstractGatewayChannel> channels;
    private Logger LOGGER;
    
    public ChannelRegistry() {
        this.channels = new HashMap<String, AbstractGatewayChannel>();
        this.LOGGER = Logger.getLogger(ChannelRegistry.class.getName());
    }
    
    /**
     * Null channels are ignored; for a duplicate name the check only logs, and the put below still
     * runs.
     */
    public final void registerChannel(final AbstractGatewayChannel channel) {
        if (channel == null) {
            return;
        }
        if (this.channels.get(channel.getName()) != null) {
            this.LOGGER.severe("Muti channels with same name:" + channel.getName());
        }
        this.channels.put(channel.getName(), channel);
    }
}
