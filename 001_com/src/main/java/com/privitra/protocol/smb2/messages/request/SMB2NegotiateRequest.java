package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2NegotiateResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2SecurityMode;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.Set;
import java.util.UUID;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 NEGOTIATE request (MS-SMB2 2.2.3) offering the given dialects.
 */
public class SMB2NegotiateRequest extends SMB2Packet {

	private final Set<SMB2Dialect> dialects;
	private final UUID clientGuid;
	private final boolean signingRequired;

	public SMB2NegotiateRequest(Set<SMB2Dialect> dialects, UUID clientGuid, boolean signingRequired) {
		super(null, NEGOTIATE, 0, 0);
		this.dialects = dialects;
		this.clientGuid = clientGuid;
		this.signingRequired = signingRequired;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(36);
		buf.writeInt16(dialects.size());
		buf.writeInt16((int) (signingRequired ? SMB2SecurityMode.SMB2_NEGOTIATE_SIGNING_REQUIRED.getLongValue()
				: SMB2SecurityMode.SMB2_NEGOTIATE_SIGNING_ENABLED.getLongValue()));
		buf.writeInt16(0); // Reserved
		buf.writeInt32(0); // Capabilities
		GuidUtils.putGuid(clientGuid, buf);
		buf.writeInt64(0); // ClientStartTime
		for (SMB2Dialect d : dialects) {
			buf.writeInt16((int) d.getLongValue());
		}
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2NegotiateResponse();
	}
}
