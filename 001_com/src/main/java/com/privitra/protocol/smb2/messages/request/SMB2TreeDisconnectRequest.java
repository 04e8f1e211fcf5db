package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2TreeDisconnectResponse;
import com.privitra.smb2.common.SMB2Dialect;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 TREE_DISCONNECT request (MS-SMB2 2.2.11).
 */
public class SMB2TreeDisconnectRequest extends SMB2Packet {

	public SMB2TreeDisconnectRequest(SMB2Dialect dialect, long sessionId, long treeId) {
		super(dialect, TREE_DISCONNECT, sessionId, treeId);
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(4);
		buf.writeInt16(0);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2TreeDisconnectResponse();
	}
}
