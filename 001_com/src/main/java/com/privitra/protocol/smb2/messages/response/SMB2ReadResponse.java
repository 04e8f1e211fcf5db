package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMB2Packet;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 READ response (MS-SMB2 2.2.20).
 */
public class SMB2ReadResponse extends SMB2Packet {

	private byte[] data;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2);
		int offset = buf.readByte() & 0xFF;
		buf.skip(1);
		int length = (int) buf.readInt32();
		buf.skip(4); // DataRemaining
		data = readBuffer(buf, offset, length);
	}

	public byte[] getData() {
		return data;
	}

	public int getDataLength() {
		return data.length;
	}

	/** The reply holds only part of a pipe message; the rest follows on the next read. */
	public boolean isOverflow() {
		return getStatus() == NtStatus.STATUS_BUFFER_OVERFLOW.getLongValue();
	}
}
