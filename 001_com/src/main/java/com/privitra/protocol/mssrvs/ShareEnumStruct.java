package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

/**
 * SHARE_ENUM_STRUCT (MS-SRVS 2.2.4.38): the level and a container of SHARE_INFO structures of that
 * level. In a request it is sent empty; the reply fills it.
 */
public class ShareEnumStruct {

	private long level;
	private final List<ShareInfo> shareInfos = new ArrayList<>();

	public ShareEnumStruct() {
	}

	public ShareEnumStruct(long level) {
		this.level = level;
	}

	/** An empty container of the level: Level, union switch, container pointer, no entries. */
	public void serialize(DataView dv) {
		dv.writeInt32(level);
		dv.writeInt32(level);
		dv.writeInt32(0x00020000L); // referent of the container
		dv.writeInt32(0); // EntriesRead
		dv.writeInt32(0); // null Buffer
	}

	public void deserialize(DataView reader) {
		reader.alignRead(4);
		level = reader.readInt32();
		reader.readInt32(); // union switch
		if (reader.readInt32() == 0) {
			return; // null container
		}
		long entries = reader.readInt32();
		if (reader.readInt32() == 0) {
			return; // null buffer
		}
		long count = reader.readInt32(); // conformance
		for (long i = 0; i < Math.min(entries, count); i++) {
			ShareInfo info = newShareInfo((int) level);
			info.preDeserialize(reader);
			shareInfos.add(info);
		}
		for (ShareInfo info : shareInfos) {
			info.deserialize(reader);
		}
	}

	private static ShareInfo newShareInfo(int level) {
		switch (level) {
		case 1:
			return new ShareInfo1();
		case 2:
			return new ShareInfo2();
		case 501:
			return new ShareInfo501();
		case 502:
			return new ShareInfo502();
		case 503:
			return new ShareInfo503();
		default:
			return new ShareInfo0();
		}
	}

	public long getLevel() {
		return level;
	}

	public List<ShareInfo> getShareInfos() {
		return shareInfos;
	}
}
