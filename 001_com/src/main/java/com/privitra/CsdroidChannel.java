/*
 * Echoes each payload it receives straight back on the channel with a fixed five-byte marker
 * appended, so nothing is kept between calls and open and close have no work to do.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class CsdroidChannel extends AbstractChannel {

	private static final byte[] rdpSignature = new byte[] { '-', 'R', 'D', 'P', '\0' };

	@Override
	public String getName() {
		return "CSDROID";
	}
	
	@Override
	public int getFlags() {
		return 0xC0200000;
	}

	@Override
	public void open() {
		
	}

	@Override
	public void close() {
		
	}

	@Override
	public void process(DataView data) throws ProtocolException2, IOException,
			CryptoException, InterruptedException {
		
		int len = data.getEnd() - data.getPosition();
		
		byte[] cmdBytes = data.getBytes(len);
		
		// The bytes are decoded and re-encoded with the platform default charset, so only text
		// that survives that round trip comes back unchanged.
		String cmdStr = new String(cmdBytes);
		
		byte[] cmdStrBytes = cmdStr.getBytes();
		
		// The buffer is sized exactly for echo plus marker, e.g. a 3-byte command gives 8 bytes.
		DataView response = new DataView(cmdStrBytes.length + rdpSignature.length);
		
		response.setBytes(cmdStrBytes);
		response.setBytes(rdpSignature);
		
		response.markEnd();
		
		sendData(response);
		
	}

}
