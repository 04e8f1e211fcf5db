package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 SESSION_SETUP response (MS-SMB2 2.2.6).
 */
public class SMB2SessionSetupResponse extends SMB2Packet {

	private int sessionFlags;
	private byte[] securityBuffer;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2);
		sessionFlags = buf.readInt16();
		int offset = buf.readInt16();
		int length = buf.readInt16();
		securityBuffer = readBuffer(buf, offset, length);
	}

	public byte[] getSecurityBuffer() {
		return securityBuffer;
	}

	public boolean isGuest() {
		return (sessionFlags & 0x0001) != 0;
	}

	public boolean isAnonymous() {
		return (sessionFlags & 0x0002) != 0;
	}

	public boolean isEncrypted() {
		return (sessionFlags & 0x0004) != 0;
	}
}
