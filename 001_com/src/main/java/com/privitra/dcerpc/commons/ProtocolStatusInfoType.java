package com.privitra.dcerpc.commons;

/**
 * Level of the protocol status that MS-TSTS returns (PROTOCOLSTATUS_INFO_TYPE).
 */
public enum ProtocolStatusInfoType {
	PROTOCOLSTATUS_INFO_BASIC(0),
	PROTOCOLSTATUS_INFO_EXTENDED(1);

	private final int value;

	private ProtocolStatusInfoType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
