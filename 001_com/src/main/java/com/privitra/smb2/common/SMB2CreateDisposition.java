package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * CreateDisposition of the CREATE request (MS-SMB2 2.2.13).
 */
public enum SMB2CreateDisposition implements EnumWithLongValue<SMB2CreateDisposition> {
	FILE_SUPERSEDE(0),
	FILE_OPEN(1),
	FILE_CREATE(2),
	FILE_OPEN_IF(3),
	FILE_OVERWRITE(4),
	FILE_OVERWRITE_IF(5);

	private final long value;

	private SMB2CreateDisposition(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
