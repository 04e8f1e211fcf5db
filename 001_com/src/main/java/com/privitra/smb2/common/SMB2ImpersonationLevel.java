package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * ImpersonationLevel of the CREATE request (MS-SMB2 2.2.13).
 */
public enum SMB2ImpersonationLevel implements EnumWithLongValue<SMB2ImpersonationLevel> {
	Anonymous(0),
	Identification(1),
	Impersonation(2),
	Delegate(3);

	private final long value;

	private SMB2ImpersonationLevel(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
