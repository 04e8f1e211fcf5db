package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * InfoType of the QUERY_INFO request (MS-SMB2 2.2.37).
 */
public enum SMB2QueryInfoType implements EnumWithLongValue<SMB2QueryInfoType> {
	SMB2_0_INFO_FILE(0x01),
	SMB2_0_INFO_FILESYSTEM(0x02),
	SMB2_0_INFO_SECURITY(0x03),
	SMB2_0_INFO_QUOTA(0x04);

	private final long value;

	private SMB2QueryInfoType(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
