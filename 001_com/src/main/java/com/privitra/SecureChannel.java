package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.utils.DataView;

/**
 * Remote assistance channel (remdesk): its messages, a channel name and data, go on to the
 * browser client, which answers the assistance handshake with the invitation ticket.
 */
public final class SecureChannel extends AbstractChannel {

	public final RemoteAssistance assistance;
	public final String ticket;
	private final ChannelProcessor processor;
	private final EncomspChannel encomsp;
	public DataListener listener;

	public SecureChannel(RemoteAssistance assistance, ChannelProcessor processor, String ticket, EncomspChannel encomsp) {
		this.assistance = assistance;
		this.processor = processor;
		this.ticket = ticket;
		this.encomsp = encomsp;
		encomsp.controlTarget = processor.getFirstChild();
	}

	@Override
	public String getName() {
		return "remdesk";
	}

	@Override
	public int getFlags() {
		return 0x80900000;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		encomsp.controlTarget = null;
	}

	@Override
	public void process(DataView data) throws IOException {
		processor.processChannel(data, getName());
	}
}
