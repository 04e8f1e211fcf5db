/*
 * Channel that answers each incoming packet with the remaining bytes followed by a fixed five-byte
 * trailer; open and close do nothing.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class TagChannel extends AbstractChannel {
	private static final byte[] trailer = { 0x2D, 0x52, 0x44, 0x50, 0x00 };
	
	@Override
	public final String getName() {
		return "CSDROID";
	}
	
	@Override
	public final int getFlags() {
		return -1071644672;
	}
	
	@Override
	public final void process(DataView buffer) throws IOException, CryptoException, InterruptedException {
		// Echo the received data followed by the trailer
		byte[] data = new String(buffer.getBytes(buffer.getEnd() - buffer.getPosition())).getBytes();
		
		DataView out = new DataView(data.length + trailer.length);
		out.setBytes(data);
		out.setBytes(trailer);
		out.markEnd();
		
		sendData(out);
	}
	
	@Override
	public final void open() {
	}
	

	@Override
	public final void close() {
	}
}
