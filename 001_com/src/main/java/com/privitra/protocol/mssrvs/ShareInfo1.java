package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_1 (MS-SRVS 2.2.4.23): name, type and remark. */
public class ShareInfo1 extends ShareInfo {

	@Override
	public void preDeserialize(DataView reader) {
		reader.alignRead(4);
		netnameRef = reader.readInt32();
		type = reader.readInt32();
		remarkRef = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
		netname = readDeferred(reader, netnameRef);
		remark = readDeferred(reader, remarkRef);
	}
}
