package com.privitra.smb2.common;

import com.privitra.LongValueEnum;

/**
 * Share-access flags for an SMB2 create. They are bits, so a mask may OR several of them together.
 */
public enum SMB2ShareAccess implements LongValueEnum<SMB2ShareAccess> {
	
	/**
	 * When set, other opens of this file for read access will succeed. When not set, the file
	 * cannot be opened again for read access.
	 */
	FILE_SHARE_READ(0x00000001L),
	/*
	When set, indicates that other opens of this file for write access will
	succeed. When not set, indicates that the file cannot be opened again for write access.
	*/
	FILE_SHARE_WRITE(0x00000002L),
	/*
	When set, indicates that other opens of this file for delete or rename access will succeed. When not set, indicates that the file cannot be opened again for delete or rename access.
	*/
	FILE_SHARE_DELETE(0x00000004L);
	
	/**
	 * Single-bit mask value: 0x1, 0x2 and 0x4 do not overlap.
	 */
	private long value;
	
	private SMB2ShareAccess(long value) {
		this.value = value;
	}
	
	@Override
	public final long getLongValue() {
		return this.value;
	}
}
