package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_501 (MS-SRVS 2.2.4.25): level 1 plus the share flags. */
public class ShareInfo501 extends ShareInfo1 {

	protected long flags;

	@Override
	public void preDeserialize(DataView reader) {
		super.preDeserialize(reader);
		flags = reader.readInt32();
	}
}
