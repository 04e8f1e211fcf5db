package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_1005 (MS-SRVS 2.2.4.29): the share flags only. */
public class ShareInfo1005 extends ShareInfo {

	protected long flags;

	@Override
	public void preDeserialize(DataView reader) {
		reader.alignRead(4);
		flags = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
	}

	public long getFlags() {
		return flags;
	}
}
