package com.privitra.protocol.mssrvs;

/**
 * Information levels of the SHARE_INFO structures (MS-SRVS 2.2.4.22).
 */
public enum ShareInfoLevel {
	SHARE_INFO_LEVEL_0(0),
	SHARE_INFO_LEVEL_1(1),
	SHARE_INFO_LEVEL_2(2),
	SHARE_INFO_LEVEL_501(501),
	SHARE_INFO_LEVEL_502(502),
	SHARE_INFO_LEVEL_503(503),
	SHARE_INFO_LEVEL_1005(1005);

	private final int value;

	private ShareInfoLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
