package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * CtlCode values of the IOCTL request that this client sends (MS-SMB2 2.2.31).
 */
public enum SMB2IoCtrlCode implements EnumWithLongValue<SMB2IoCtrlCode> {
	FSCTL_PIPE_PEEK(0x0011400CL),
	FSCTL_PIPE_WAIT(0x00110018L),
	FSCTL_PIPE_TRANSCEIVE(0x0011C017L);

	private final long value;

	private SMB2IoCtrlCode(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
