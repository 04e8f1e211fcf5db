package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_0 (MS-SRVS 2.2.4.22): the share name. */
public class ShareInfo0 extends ShareInfo {

	@Override
	public void preDeserialize(DataView reader) {
		reader.alignRead(4);
		netnameRef = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
		netname = readDeferred(reader, netnameRef);
	}
}
