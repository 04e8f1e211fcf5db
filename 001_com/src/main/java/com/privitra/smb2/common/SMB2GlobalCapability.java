package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * Capabilities of the NEGOTIATE and SESSION_SETUP requests (MS-SMB2 2.2.3).
 */
public enum SMB2GlobalCapability implements EnumWithLongValue<SMB2GlobalCapability> {
	SMB2_GLOBAL_CAP_DFS(0x01),
	SMB2_GLOBAL_CAP_LEASING(0x02),
	SMB2_GLOBAL_CAP_LARGE_MTU(0x04),
	SMB2_GLOBAL_CAP_MULTI_CHANNEL(0x08),
	SMB2_GLOBAL_CAP_PERSISTENT_HANDLES(0x10),
	SMB2_GLOBAL_CAP_DIRECTORY_LEASING(0x20),
	SMB2_GLOBAL_CAP_ENCRYPTION(0x40);

	private final long value;

	private SMB2GlobalCapability(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
