package com.privitra.protocol.commons;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * NTSTATUS values (MS-ERREF 2.3) that the SMB2 client looks at. The top two bits are the severity:
 * 0 success, 1 informational, 2 warning, 3 error.
 */
public enum NtStatus implements EnumWithLongValue<NtStatus> {
	STATUS_SUCCESS(0x00000000L),
	STATUS_PENDING(0x00000103L),
	STATUS_BUFFER_OVERFLOW(0x80000005L),
	STATUS_NO_MORE_FILES(0x80000006L),
	STATUS_INVALID_PARAMETER(0xC000000DL),
	STATUS_END_OF_FILE(0xC0000011L),
	STATUS_MORE_PROCESSING_REQUIRED(0xC0000016L),
	STATUS_ACCESS_DENIED(0xC0000022L),
	STATUS_OBJECT_NAME_INVALID(0xC0000033L),
	STATUS_OBJECT_NAME_NOT_FOUND(0xC0000034L),
	STATUS_OBJECT_NAME_COLLISION(0xC0000035L),
	STATUS_OBJECT_PATH_NOT_FOUND(0xC000003AL),
	STATUS_LOGON_FAILURE(0xC000006DL),
	STATUS_BAD_NETWORK_NAME(0xC00000CCL),
	STATUS_FILE_IS_A_DIRECTORY(0xC00000BAL),
	STATUS_NOT_SUPPORTED(0xC00000BBL),
	STATUS_DIRECTORY_NOT_EMPTY(0xC0000101L),
	STATUS_NOT_A_DIRECTORY(0xC0000103L),
	STATUS_UNKNOWN(0xFFFFFFFFL);

	private final long value;

	private NtStatus(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}

	/** The status with this value, or STATUS_UNKNOWN. */
	public static NtStatus lookup(long value) {
		for (NtStatus s : values()) {
			if (s.value == (value & 0xFFFFFFFFL)) {
				return s;
			}
		}
		return STATUS_UNKNOWN;
	}

	public static boolean isSuccess(long status) {
		return ((status >>> 30) & 3) == 0;
	}

	public static boolean isError(long status) {
		return ((status >>> 30) & 3) == 3;
	}
}
