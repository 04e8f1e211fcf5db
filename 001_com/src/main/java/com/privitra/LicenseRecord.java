/*
 * Bundles a count and a key with a timestamp, all set by the constructor.
 */
package com.privitra;

public final class LicenseRecord {
	int count;
	String key;
	long timestamp;
	
	public LicenseRecord( long time, int count, String key ) {
		this.key = key;
		this.timestamp = time;
		this.count = count;
	}
}
