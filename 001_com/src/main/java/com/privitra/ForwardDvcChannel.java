/*
 * Turns dynamic virtual channel events into framed packets for a ChannelProcessor: open, close and
 * send each write a 7-byte header of a 16-bit value, a command byte and a 32-bit channel id.
 * openChannel writes real ids into the shared channelIds table and remembers the input, display
 * control and monitor agent ids. Data for the monitor agent id skips framing and goes to
 * processMonitorAgentData, and no open or close packet is sent for that id.
 */
package com.privitra;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class ForwardDvcChannel extends DynamicChannelListener {
	public int inputChannelId = 0;
	private int displayControlId = 0;
	private int monitorAgentId = 0;
	private ChannelProcessor processor;
	public Hashtable<String, Integer> channelIds;

	/**
	 * Each configured name starts mapped to id 0, so isChannelOpen is true for it before any
	 * openChannel call; the input channel name is left out when sendInputEvent is false.
	 */
	public ForwardDvcChannel(String[] channelNames, ChannelProcessor processor, boolean sendInputEvent) {
		this.channelIds = new Hashtable<String, Integer>();
		if (channelNames != null) {
			for(int i = 0; i < channelNames.length; ++i) {
				if (!sendInputEvent && "Microsoft::Windows::RDS::Input".equals(channelNames[i])) {
					continue;
				}
				this.channelIds.put(channelNames[i], 0);
			}
		}
		this.processor = processor;
	}

	@Override
	public final boolean isChannelOpen(String name) {
		return channelIds.get(name) != null;
	}


	@Override
	public final void openChannel(String name, int channelId) {
		channelIds.put(name, channelId);
		if ("Microsoft::Windows::RDS::Input".equals(name)) {
			inputChannelId = channelId;
		} else if ("Microsoft::Windows::RDS::DisplayControl".equals(name)) {
			displayControlId = channelId;
		} else if ("MONITORAGENT".equals(name)) {
			monitorAgentId = channelId;
		}

			DataView view;
			if (!"MONITORAGENT".equals(name)) {
				// For a three-letter name the packet is 7 + 3 + 1 = 11 bytes; openChannel writes
				// command byte 1, closeChannel writes 4 and sendData writes 3.
				int nameLength = name.length();
				// header of 7 bytes followed by the zero-terminated channel name
				int size = 7 + nameLength + 1;
				(view = new DataView(size)).setLittleEndian16(64);
				view.setByte(1);
				view.setLittleEndian32(channelId);
				view.setAsciiString(name, nameLength + 1);
				view.markEnd();

				try {
					// I/O failures are rethrown unchecked because openChannel declares no checked
					// exceptions.
					processor.processDynamicVirtualChannel(view, 0, size);
				} catch (IOException e) {
					System.out.println("==== ForwardDVC initListenerId() throw runtimeexception");
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
	}

	@Override
	public final void closeChannel(int channelId) {
		// If no monitor agent channel was ever opened, monitorAgentId stays 0, so a close for id 0
		// sends nothing.
		if (channelId != monitorAgentId) {
			int size = 7;
			DataView view;
			(view = new DataView(size)).setLittleEndian16(64);
			view.setByte(4);
			view.setLittleEndian32(channelId);
			view.markEnd();

			try {
				processor.processDynamicVirtualChannel(view, 0, size);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public final void sendData(int channelId, DataView view) throws IOException, CryptoException {
		if (channelId != this.monitorAgentId) {
			// the 7-byte header is written in front of the data when there is room for it
			if (view.getPosition() > 6) {
				// This reuses the bytes in front of the payload: with position 10 the header fills
				// bytes 3 to 9, and the packet runs from 3 to the view's end without a copy.
				int position = view.getPosition() - 7;
				view.setPosition(position);
				view.setLittleEndian16(64);
				view.setByte(3);
				view.setLittleEndian32(channelId);
				processor.processDynamicVirtualChannel(view, position, view.getEnd() - position);
			} else {
				// With fewer than 7 bytes in front, the payload is copied behind a fresh header
				// into a new buffer of 7 plus the remaining bytes.
				int remaining = view.getEnd() - view.getPosition();
				int size = 7 + remaining;
				DataView packet = new DataView(size);
				packet.setLittleEndian16(64);
				packet.setByte(3);
				packet.setLittleEndian32(channelId);
				packet.copyFromPacket(view, view.getPosition(), packet.getPosition(), remaining);
				packet.skipPosition(remaining);
				packet.markEnd();
				processor.processDynamicVirtualChannel(packet, 0, size);
			}
		} else {
			processor.processMonitorAgentData(view);
		}

	}

	@Override
	public final void open() {
	}

	@Override
	public final void close() {
		// A close goes out for every stored id, including names still mapped to 0 that were never
		// opened.
		Iterator<Integer> iter = this.channelIds.values().iterator();

		while(true) {
			Integer chId;
			do {
				if (!iter.hasNext()) {
					return;
				}
			} while((chId = iter.next()) == null);

			this.closeChannel(chId);
		}
	}

	@Override
	public final boolean hasChannelId(int channelId) {
		return channelIds.containsValue(channelId);
	}
}
