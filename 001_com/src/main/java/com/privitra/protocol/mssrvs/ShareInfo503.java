package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_503_I (MS-SRVS 2.2.4.27): level 2 plus the server name and a security descriptor. */
public class ShareInfo503 extends ShareInfo2 {

	protected long servernameRef;
	protected long sdRef;
	protected String servername;
	protected byte[] securityDescriptor;

	@Override
	public void preDeserialize(DataView reader) {
		super.preDeserialize(reader);
		servernameRef = reader.readInt32();
		reader.readInt32(); // reserved
		sdRef = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
		super.deserialize(reader);
		servername = readDeferred(reader, servernameRef);
		securityDescriptor = ShareInfo502.readSecurityDescriptor(reader, sdRef);
	}
}
