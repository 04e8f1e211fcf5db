package com.privitra;

/**
 * Packet type numbers 0 to 19; the constants are declared in code order.
 */
public enum DcerpcPduType {

	REQUEST(0),

	PING(1),

	RESPONSE(2),

	FAULT(3),

	WORKING(4),

	NOCALL(5),

	REJECT(6),

	ACK(7),

	CL_CANCEL(8),

	FACK(9),

	CANCEL_ACK(10),

	BIND(11),

	BIND_ACK(12),

	BIND_NAK(13),

	ALTER_CONTEXT(14),

	ALTER_CONTEXT_RESP(15),

	AUTH_3(16),

	SHUTDOWN(17),

	CO_CANCEL(18),

	ORPHANED(19);
	
	/**
	 * Returns a copy, so callers cannot change the shared constant array.
	 */
	public static DcerpcPduType[] getValues() {
		return values().clone();
	}
	/** 内部标识*/
	public int code;

	private DcerpcPduType(int code) {
		this.code = code;
	}
	
	/**
	 * Linear search; an unlisted code throws rather than returning null.
	 */
	public int getValue() {
		return code;
	}

	public static DcerpcPduType lookup(int code) {
		return fromCode(code);
	}

	public static DcerpcPduType fromCode(int code) {
		for (DcerpcPduType type : getValues()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new IllegalStateException("Unknown Dcerpc PDU type: " + code);
	}

}
