package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2LogoffResponse;
import com.privitra.smb2.common.SMB2Dialect;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 LOGOFF request (MS-SMB2 2.2.7).
 */
public class SMB2LogoffRequest extends SMB2Packet {

	public SMB2LogoffRequest(SMB2Dialect dialect, long sessionId) {
		super(dialect, LOGOFF, sessionId, 0);
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(4);
		buf.writeInt16(0);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2LogoffResponse();
	}
}
