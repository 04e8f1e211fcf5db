package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * Flags of the SMB2 packet header (MS-SMB2 2.2.1.2).
 */
public enum SMB2Flag implements EnumWithLongValue<SMB2Flag> {
	SMB2_FLAGS_SERVER_TO_REDIR(0x00000001),
	SMB2_FLAGS_ASYNC_COMMAND(0x00000002),
	SMB2_FLAGS_RELATED_OPERATIONS(0x00000004),
	SMB2_FLAGS_SIGNED(0x00000008),
	SMB2_FLAGS_DFS_OPERATIONS(0x10000000),
	SMB2_FLAGS_REPLAY_OPERATION(0x20000000);

	private final long value;

	private SMB2Flag(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
