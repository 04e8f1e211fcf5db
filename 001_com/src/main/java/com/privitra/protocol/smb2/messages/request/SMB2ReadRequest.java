package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2ReadResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 READ request (MS-SMB2 2.2.19) for {@code length} bytes at {@code offset}.
 */
public class SMB2ReadRequest extends SMB2Packet {

	private final SMB2FileId fileId;
	private final long offset;
	private final int length;
	private final int minimumCount;

	public SMB2ReadRequest(SMB2Dialect dialect, SMB2FileId fileId, long sessionId, long treeId, long offset, int length,
			int minimumCount) {
		super(dialect, READ, sessionId, treeId);
		this.fileId = fileId;
		this.offset = offset;
		this.length = length;
		this.minimumCount = minimumCount;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(49);
		buf.writeByte(0x50); // Padding: data starts right after the response header
		buf.writeByte(0); // Flags
		buf.writeInt32(length);
		buf.writeInt64(offset);
		fileId.write(buf);
		buf.writeInt32(minimumCount);
		buf.writeInt32(0); // Channel
		buf.writeInt32(0); // RemainingBytes
		buf.writeInt16(0); // ReadChannelInfoOffset
		buf.writeInt16(0); // ReadChannelInfoLength
		buf.writeByte(0);
	}

	@Override
	protected boolean isExpectedStatus(long status) {
		return status == NtStatus.STATUS_BUFFER_OVERFLOW.getLongValue();
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2ReadResponse();
	}
}
