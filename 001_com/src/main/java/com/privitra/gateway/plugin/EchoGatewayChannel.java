/*
 * Test plugin channel that answers each incoming message with its first byte plus one, sent back
 * in a one-byte view.
 */
package com.privitra.gateway.plugin;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * For testing plugin
 *
 */
public class EchoGatewayChannel extends AbstractGatewayChannel {
	
	@Override
	public String getName() {
		return "echo";
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void process(DataView s) {
		getSessionInfo();
		int i = s.getByte();

		DataView out = new DataView(1);
		out.setByte(i + 1);
		out.markEnd();
		
		try {
			// A send failure is printed and swallowed, so process returns normally.
			sendData(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}
}
