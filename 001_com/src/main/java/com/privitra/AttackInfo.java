/*
 * Holds one detected attack event: its time, source, destination and a free-text detail.
 */
package com.privitra;

public final class AttackInfo {
	String source;
	String destination;
	String detail;
	long timestamp;
	
	public AttackInfo( long time, String source, String destination, String detail) {
		this.source = source;
		this.timestamp = time;
		this.destination = destination;
		this.detail = detail;
	}
}
