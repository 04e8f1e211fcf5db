package com.privitra.protocol.mssrvs;

/**
 * Information levels of the SERVER_INFO structures (MS-SRVS 2.2.4.17).
 */
public enum ServerInfoLevel {
	SERVER_INFO_LEVEL_100(100),
	SERVER_INFO_LEVEL_101(101),
	SERVER_INFO_LEVEL_102(102),
	SERVER_INFO_LEVEL_103(103),
	SERVER_INFO_LEVEL_502(502),
	SERVER_INFO_LEVEL_503(503);

	private final int value;

	private ServerInfoLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
