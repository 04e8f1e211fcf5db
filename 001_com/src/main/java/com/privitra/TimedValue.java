package com.privitra;

public final class TimedValue {
	String name;
	long time;
	
	public TimedValue( String name, long time ) {
		this.name = name;
		this.time = time;
	}
}
