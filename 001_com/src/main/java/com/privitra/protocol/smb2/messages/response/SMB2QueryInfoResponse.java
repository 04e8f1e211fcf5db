package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 QUERY_INFO response (MS-SMB2 2.2.38).
 */
public class SMB2QueryInfoResponse extends SMB2Packet {

	private byte[] outputBuffer;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2);
		int offset = buf.readInt16();
		int length = (int) buf.readInt32();
		outputBuffer = readBuffer(buf, offset, length);
	}

	public byte[] getOutputBuffer() {
		return outputBuffer;
	}
}
