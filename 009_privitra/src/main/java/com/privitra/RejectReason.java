/*
 * Names the reject codes 0 through 9. fromCode and its alias lookup scan a copy of values() one by
 * one and throw IllegalStateException for an unknown code such as 10. The byCode map filled in the
 * static block is not read by either method.
 */
package com.privitra;

import java.util.HashMap;
import java.util.Map;

public enum RejectReason
{
	REASON_NOT_SPECIFIED(0),

	TEMPORARY_CONGESTION(1),

	LOCAL_LIMIT_EXCEEDED(2),

	CALLED_PADDR_UNKNOWN(3),

	PROTOCOL_VERSION_NOT_SUPPORTED(4),

	DEFAULT_CONTEXT_NOT_SUPPORTED(5),

	USER_DATA_NOT_READABLE(6),

	NO_PSAP_AVAILABLE(7),

	AUTHENTICATION_TYPE_NOT_RECOGNIZED(8),

	INVALID_CHECKSUM(9),

	;

	private final int									code;
	private static final Map<Integer, RejectReason>		byCode = new HashMap<>();

	static {
		for (RejectReason status : copyValues()) {
			byCode.put(status.code, status);
		}
	}

	private static RejectReason[] copyValues()
	{
		return values().clone();
	}

	RejectReason(int code)
	{
		this.code = code;
	}

	public static RejectReason lookup(int code)
	{
		return fromCode(code);
	}

	public static RejectReason fromCode(int code)
	{
		for (RejectReason status : copyValues()) {
			if (status.code == code) {
				return status;
			}
		}
		throw new IllegalStateException("Unknown RejectReason: " + code);
	}
}
