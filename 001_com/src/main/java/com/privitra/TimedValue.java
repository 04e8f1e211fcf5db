package com.privitra;

import com.privitra.http.handler.StreamType;

/**
 * A file a session streams: its name and its length, here under the names name and time.
 */
public final class TimedValue extends StreamType {
	String name;
	long time;
	
	public TimedValue( String name, long time ) {
		super(name, time);
		this.name = name;
		this.time = time;
	}
}
