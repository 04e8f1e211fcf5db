/*
 * A named multichannel channel with no logic of its own. process logs how many bytes remain in
 * each incoming DataView, then hands the view and the channel name to the shared AudioSink
 * handler. open and close do nothing.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class VirtualChannel extends AbstractChannel
{
    private String channelName;
    private int flags;
    private AudioSink handler;
    private static final Logger LOGGER;
    
    static {
        LOGGER = Logger.getLogger(VirtualChannel.class.getName());
    }
    
    public VirtualChannel(final String channelName, final int flags, final AudioSink handler) {
        this.channelName = channelName;
        // Zero flags, which ChannelSet passes for an empty option, become -1073741824; any
        // non-zero value is kept as given.
        this.flags = ((flags == 0) ? -1073741824 : flags);
        this.handler = handler;
    }
    
    @Override
    public String getName() {
        return this.channelName;
    }
    
    @Override
    public int getFlags() {
        return this.flags;
    }
    
    @Override
    public void open() {
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public void process(final DataView data) throws IOException, InterruptedException, CryptoException, NtlmMessageException {
        // The logged length is getEnd() minus getPosition(), the unread part of the view. handler
        // must be non-null by the time data arrives.
        VirtualChannel.LOGGER.info(new StringBuilder().append("VC Data from host, lenth=").append(data.getEnd() - data.getPosition()).toString());
        this.handler.onChannelData(data, this.channelName);
    }
}
