package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * Capabilities of the TREE_CONNECT response (MS-SMB2 2.2.10).
 */
public enum SMB2ShareCapabilities implements EnumWithLongValue<SMB2ShareCapabilities> {
	SMB2_SHARE_CAP_DFS(0x00000008),
	SMB2_SHARE_CAP_CONTINUOUS_AVAILABILITY(0x00000010),
	SMB2_SHARE_CAP_SCALEOUT(0x00000020),
	SMB2_SHARE_CAP_CLUSTER(0x00000040),
	SMB2_SHARE_CAP_ASYMMETRIC(0x00000080);

	private final long value;

	private SMB2ShareCapabilities(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
