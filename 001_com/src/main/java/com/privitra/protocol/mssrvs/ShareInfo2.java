package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/** SHARE_INFO_2 (MS-SRVS 2.2.4.24): level 1 plus permissions, uses, path and password. */
public class ShareInfo2 extends ShareInfo {

	protected long permissions;
	protected long maxUses;
	protected long currentUses;
	protected long pathRef;
	protected long passwdRef;
	protected String path;
	protected String passwd;

	@Override
	public void preDeserialize(DataView reader) {
		reader.alignRead(4);
		netnameRef = reader.readInt32();
		type = reader.readInt32();
		remarkRef = reader.readInt32();
		permissions = reader.readInt32();
		maxUses = reader.readInt32();
		currentUses = reader.readInt32();
		pathRef = reader.readInt32();
		passwdRef = reader.readInt32();
	}

	@Override
	public void deserialize(DataView reader) {
		netname = readDeferred(reader, netnameRef);
		remark = readDeferred(reader, remarkRef);
		path = readDeferred(reader, pathRef);
		passwd = readDeferred(reader, passwdRef);
	}

	public String getPath() {
		return path;
	}
}
