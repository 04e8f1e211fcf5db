package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2TreeConnectResponse;
import com.privitra.smb2.common.SMB2Dialect;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 TREE_CONNECT request (MS-SMB2 2.2.9) for a share given as "\\server\share".
 */
public class SMB2TreeConnectRequest extends SMB2Packet {

	private final String path;

	public SMB2TreeConnectRequest(SMB2Dialect dialect, String path, long sessionId) {
		super(dialect, TREE_CONNECT, sessionId, 0);
		this.path = path;
	}

	@Override
	protected void writeBody(DataView buf) {
		byte[] p = path.getBytes(Charsets.UTF_16LE);
		buf.writeInt16(9);
		buf.writeInt16(0); // Flags
		buf.writeInt16(64 + 8);
		buf.writeInt16(p.length);
		buf.writeRawBytes(p);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2TreeConnectResponse();
	}
}
