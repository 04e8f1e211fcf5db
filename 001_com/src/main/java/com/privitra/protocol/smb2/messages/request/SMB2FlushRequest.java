package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2FlushResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 FLUSH request (MS-SMB2 2.2.17) of an open.
 */
public class SMB2FlushRequest extends SMB2Packet {

	private final SMB2FileId fileId;

	public SMB2FlushRequest(SMB2Dialect dialect, SMB2FileId fileId, long sessionId, long treeId) {
		super(dialect, FLUSH, sessionId, treeId);
		this.fileId = fileId;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(24);
		buf.writeInt16(0);
		buf.writeInt32(0);
		fileId.write(buf);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2FlushResponse();
	}
}
