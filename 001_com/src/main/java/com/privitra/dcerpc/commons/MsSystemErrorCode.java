package com.privitra.dcerpc.commons;

/**
 * Win32 error codes (MS-ERREF 2.2) that RPC calls return.
 */
public enum MsSystemErrorCode {
	ERROR_SUCCESS(0),
	ERROR_FILE_NOT_FOUND(2),
	ERROR_ACCESS_DENIED(5),
	ERROR_INVALID_HANDLE(6),
	ERROR_NOT_SUPPORTED(50),
	ERROR_INVALID_PARAMETER(87),
	ERROR_INVALID_LEVEL(124),
	ERROR_MORE_DATA(234),
	NERR_NetNameNotFound(2310);

	private final int value;

	private MsSystemErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The code with this value, or null when it is not one of these. */
	public static MsSystemErrorCode getErrorCode(int value) {
		for (MsSystemErrorCode c : values()) {
			if (c.value == value) {
				return c;
			}
		}
		return null;
	}
}
