package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2SessionSetupResponse;
import com.privitra.smb2.common.SMB2Dialect;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 SESSION_SETUP request (MS-SMB2 2.2.5) carrying one GSS (SPNEGO) token.
 */
public class SMB2SessionSetupRequest extends SMB2Packet {

	private final byte securityMode;
	private final long capabilities;
	private byte[] securityBuffer = new byte[0];

	public SMB2SessionSetupRequest(SMB2Dialect dialect, byte securityMode, long capabilities) {
		super(dialect, SESSION_SETUP, 0, 0);
		this.securityMode = securityMode;
		this.capabilities = capabilities;
	}

	public void setSecurityBuffer(byte[] securityBuffer) {
		this.securityBuffer = securityBuffer;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(25);
		buf.writeByte(0); // Flags
		buf.writeByte(securityMode);
		buf.writeInt32(capabilities);
		buf.writeInt32(0); // Channel
		buf.writeInt16(64 + 24);
		buf.writeInt16(securityBuffer.length);
		buf.writeInt64(0); // PreviousSessionId
		buf.writeRawBytes(securityBuffer);
	}

	@Override
	protected boolean isExpectedStatus(long status) {
		return status == NtStatus.STATUS_MORE_PROCESSING_REQUIRED.getLongValue();
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2SessionSetupResponse();
	}
}
