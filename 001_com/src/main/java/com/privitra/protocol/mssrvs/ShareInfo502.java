package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_502_I (MS-SRVS 2.2.4.26): level 2 plus a security descriptor. */
public class ShareInfo502 extends ShareInfo2 {

	protected long sdRef;
	protected byte[] securityDescriptor;

	@Override
	public void preDeserialize(DataView reader) {
		super.preDeserialize(reader);
		reader.readInt32(); // reserved
		sdRef = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
		super.deserialize(reader);
		securityDescriptor = readSecurityDescriptor(reader, sdRef);
	}

	/** The conformant byte array of a security descriptor pointer, null for a null pointer. */
	static byte[] readSecurityDescriptor(DataView reader, long referent) {
		if (referent == 0) {
			return null;
		}
		reader.alignRead(4);
		long length = reader.readInt32(); // conformance
		return reader.readRawBytes((int) length);
	}
}
