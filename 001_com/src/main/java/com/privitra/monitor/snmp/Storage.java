package com.privitra.monitor.snmp;

/**
 * Storage type of the gateway's SNMP managed objects (SNMPv2-TC StorageType).
 */
public enum Storage {
	READONLY(5);

	private final int value;

	Storage(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
