package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.utilities.EnumUtils;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 NEGOTIATE response (MS-SMB2 2.2.4).
 */
public class SMB2NegotiateResponse extends SMB2Packet {

	private static final long SINGLE_CREDIT_SIZE = 65536;

	private int securityMode;
	private SMB2Dialect dialect;
	private int maxTransactSize;
	private int maxReadSize;
	private int maxWriteSize;
	private byte[] securityBuffer;

	@Override
	protected void readBody(DataView buf) throws SMBException {
		buf.skip(2); // StructureSize
		securityMode = buf.readInt16();
		int revision = buf.readInt16();
		dialect = EnumUtils.valueOf(revision, SMB2Dialect.class, null);
		if (dialect == null) {
			throw new SMBException("Unsupported SMB2 dialect 0x" + Integer.toHexString(revision));
		}
		buf.skip(2);
		buf.skip(16 + 4); // ServerGuid, Capabilities
		// This client sends one credit's worth per request (it asks for no LARGE_MTU), and one
		// credit covers 65536 bytes (MS-SMB2 3.1.5.2), so larger server limits are cut to that.
		maxTransactSize = (int) Math.min(SINGLE_CREDIT_SIZE, buf.readInt32() & 0xFFFFFFFFL);
		maxReadSize = (int) Math.min(SINGLE_CREDIT_SIZE, buf.readInt32() & 0xFFFFFFFFL);
		maxWriteSize = (int) Math.min(SINGLE_CREDIT_SIZE, buf.readInt32() & 0xFFFFFFFFL);
		buf.skip(16); // SystemTime, ServerStartTime
		int offset = buf.readInt16();
		int length = buf.readInt16();
		securityBuffer = readBuffer(buf, offset, length);
	}

	public int getSecurityMode() {
		return securityMode;
	}

	public SMB2Dialect getDialect() {
		return dialect;
	}

	public int getMaxTransactSize() {
		return maxTransactSize;
	}

	public int getMaxReadSize() {
		return maxReadSize;
	}

	public int getMaxWriteSize() {
		return maxWriteSize;
	}

	public byte[] getSecurityBuffer() {
		return securityBuffer;
	}
}
