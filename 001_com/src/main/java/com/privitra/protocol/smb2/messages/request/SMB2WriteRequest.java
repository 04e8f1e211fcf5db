package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.buffer.SourceDataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2WriteResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 WRITE request (MS-SMB2 2.2.21): up to {@code maxCount} bytes from the source's reading
 * position, written at the source's destination offset.
 */
public class SMB2WriteRequest extends SMB2Packet {

	private final SMB2FileId fileId;
	private final long offset;
	private final byte[] data;

	public SMB2WriteRequest(SMB2Dialect dialect, SMB2FileId fileId, long sessionId, long treeId, SourceDataView source,
			int maxCount) {
		super(dialect, WRITE, sessionId, treeId);
		this.fileId = fileId;
		this.offset = source.getDestinationOffset();
		this.data = source.peek(maxCount);
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(49);
		buf.writeInt16(64 + 48); // DataOffset
		buf.writeInt32(data.length);
		buf.writeInt64(offset);
		fileId.write(buf);
		buf.writeInt32(0); // Channel
		buf.writeInt32(0); // RemainingBytes
		buf.writeInt16(0);
		buf.writeInt16(0);
		buf.writeInt32(0); // Flags
		buf.writeRawBytes(data);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2WriteResponse();
	}
}
