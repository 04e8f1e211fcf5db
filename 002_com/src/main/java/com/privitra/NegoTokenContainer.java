/*
 * Frames a token as a two-byte big-endian type followed by a payload. decode2 picks a handler by
 * type: 0x0200 parses an ApReply, 0x0401 a PaPkAsReply and 0x0404 a MicTokenV2, while 0x0300
 * throws ChannelException. Any other type returns with paData and micToken unchanged.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class NegoTokenContainer {
	private int tokenType;
	private byte[] payload;
	
	public PaData paData;
	public MicTokenV2 micToken;

	public NegoTokenContainer() {}

	public NegoTokenContainer(int tokenType, byte[] payload) {		
		this.tokenType = tokenType;
		this.payload = payload;
	}

	public final byte[] encode() throws IOException {
		byte[] payload = this.payload;
		// For example, a 40-byte payload encodes to 42 bytes; a null payload throws
		// NullPointerException.
		int len = 2 + payload.length;
		
		DataView tmp = new DataView(len);
		tmp.setBigEndian16(this.tokenType);
		tmp.setBytes(payload);
		
		return tmp.copyToByteArray();
	}

	public final void decode2(byte[] buf) throws IOException, ChannelException {
		DataView dec = new DataView(buf);
		this.tokenType = dec.getBigEndian16();
		this.payload = dec.getAvailableBytes();
		
		switch(this.tokenType) {
		case 0x0200:
			this.paData = new ApReply();
			this.micToken = null;
			break;
		case 0x0401:
			// PkAS
			this.paData = new PaPkAsReply();
			this.micToken = null;
			break;
		case 0x0300:
			// KRB_ERROR
			throw new ChannelException("CSSP authentication failed: received KRB_ERROR for PA_PK_AS_REQ");
		case 0x0404:
			// MIC TOKEN v2
			this.micToken = new MicTokenV2();
			this.paData = null;
			break;
		default:
			return;
		}
		
		// After the switch at most one of paData and micToken is non-null, so only one parser sees
		// the payload.
		if (this.paData != null) {
			this.paData.decode(this.payload);
		}
		
		if (this.micToken != null) {
			this.micToken.decode(this.payload);
		}
	}
}
