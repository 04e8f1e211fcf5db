package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 WRITE response (MS-SMB2 2.2.22).
 */
public class SMB2WriteResponse extends SMB2Packet {

	private int count;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(4);
		count = (int) buf.readInt32();
	}

	public int getCount() {
		return count;
	}
}
