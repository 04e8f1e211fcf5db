package com.privitra.smb2.common;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2_FILEID (MS-SMB2 2.2.14.1): the persistent and volatile halves of an open's handle. The
 * default value (all bits set) is the one that IOCTL requests not tied to an open carry.
 */
public class SMB2FileId {

	private final long persistent;
	private final long volatileId;

	public SMB2FileId() {
		this(0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL);
	}

	public SMB2FileId(long persistent, long volatileId) {
		this.persistent = persistent;
		this.volatileId = volatileId;
	}

	public static SMB2FileId read(DataView dv) {
		long p = dv.readInt64();
		long v = dv.readInt64();
		return new SMB2FileId(p, v);
	}

	public void write(DataView dv) {
		dv.writeInt64(persistent);
		dv.writeInt64(volatileId);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SMB2FileId))
			return false;
		SMB2FileId f = (SMB2FileId) o;
		return f.persistent == persistent && f.volatileId == volatileId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(persistent) * 31 + Long.hashCode(volatileId);
	}

	@Override
	public String toString() {
		return String.format("FileId[%016x,%016x]", persistent, volatileId);
	}
}
