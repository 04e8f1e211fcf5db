package com.privitra.protocol.mssrvs;

import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

/**
 * A SHARE_INFO_x structure in NDR: preDeserialize reads the fixed part (numbers and pointer
 * referents), deserialize the strings those pointers refer to, which follow all fixed parts of an
 * array.
 */
public abstract class ShareInfo {

	protected long netnameRef;
	protected long remarkRef;
	protected String netname;
	protected long type;
	protected String remark;

	public abstract void preDeserialize(DataView reader);

	public abstract void deserialize(DataView reader);

	/** The string of a pointer that was read in the fixed part, null for a null pointer. */
	protected static String readDeferred(DataView reader, long referent) {
		return referent == 0 ? null : RpcStringReader.read(reader);
	}

	public String getNetname() {
		return netname;
	}

	/** STYPE_DISKTREE (0), STYPE_PRINTQ (1), STYPE_IPC (3), possibly with STYPE_SPECIAL (0x80000000). */
	public long getType() {
		return type;
	}

	public String getRemark() {
		return remark;
	}
}
