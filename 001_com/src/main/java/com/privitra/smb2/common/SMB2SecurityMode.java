package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * SecurityMode bits of NEGOTIATE and SESSION_SETUP (MS-SMB2 2.2.3).
 */
public enum SMB2SecurityMode implements EnumWithLongValue<SMB2SecurityMode> {
	SMB2_NEGOTIATE_SIGNING_ENABLED(0x01),
	SMB2_NEGOTIATE_SIGNING_REQUIRED(0x02);

	private final long value;

	private SMB2SecurityMode(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
