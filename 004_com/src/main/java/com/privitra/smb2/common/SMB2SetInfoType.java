/*
 * Lists the info-type codes a set-info request can target; getLongValue gives each one's numeric
 * code for encoding.
 */
package com.privitra.smb2.common;

import com.privitra.LongValueEnum;

public enum SMB2SetInfoType implements LongValueEnum<SMB2SetInfoType> {
	
	SMB2_0_INFO_FILE(0x00000001L),
	SMB2_0_INFO_FILESYSTEM(0x00000002L),
	SMB2_0_INFO_SECURITY(0x00000003L),
	SMB2_0_INFO_QUOTA(0x00000004L);
	
	private long value;
	
	private SMB2SetInfoType(long value) {
		this.value = value;
	}
	
	@Override
	public final long getLongValue() {
		return this.value;
	}
}
