/*
 * Holds one named value with its timestamp and type, which MonitorReporter queues and encodes.
 */
package com.privitra;

public final class MonitorEvent {
	String name;
	String value;
	long timestamp;
	int type;
	
	public MonitorEvent(String name, String value, long timestamp, int type) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.type = type;
	}
	
	
}
