package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMB2Packet;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 IOCTL response (MS-SMB2 2.2.32).
 */
public class SMB2IoctlResponse extends SMB2Packet {

	private byte[] outputBuffer;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2 + 2 + 4 + 16 + 4 + 4); // up to OutputOffset
		int outOffset = (int) buf.readInt32();
		int outCount = (int) buf.readInt32();
		outputBuffer = readBuffer(buf, outOffset, outCount);
	}

	public byte[] getOutputBuffer() {
		return outputBuffer;
	}

	/** The output did not fit; the rest of the pipe message is read with READ requests. */
	public boolean isOverflow() {
		return getStatus() == NtStatus.STATUS_BUFFER_OVERFLOW.getLongValue();
	}
}
