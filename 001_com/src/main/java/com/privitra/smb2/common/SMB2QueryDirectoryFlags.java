package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * Flags of the QUERY_DIRECTORY request (MS-SMB2 2.2.33).
 */
public enum SMB2QueryDirectoryFlags implements EnumWithLongValue<SMB2QueryDirectoryFlags> {
	SMB2_RESTART_SCANS(0x01),
	SMB2_RETURN_SINGLE_ENTRY(0x02),
	SMB2_INDEX_SPECIFIED(0x04),
	SMB2_REOPEN(0x10);

	private final long value;

	private SMB2QueryDirectoryFlags(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
