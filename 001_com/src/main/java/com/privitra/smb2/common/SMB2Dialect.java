package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * SMB2 dialect revisions (MS-SMB2 2.2.3).
 */
public enum SMB2Dialect implements EnumWithLongValue<SMB2Dialect> {
	SMB_2_0_2(0x0202),
	SMB_2_1(0x0210),
	SMB_3_0(0x0300);

	private final long value;

	private SMB2Dialect(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}

	public boolean isSmb3x() {
		return value >= 0x0300;
	}
}
