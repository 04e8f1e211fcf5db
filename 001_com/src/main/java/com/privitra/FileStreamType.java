package com.privitra;

import com.privitra.http.handler.StreamType;

/**
 * A file a session streams: its name and its length.
 */
public final class FileStreamType extends StreamType {
	String name;
	long length;
	
	public FileStreamType( String name, long length ) {
		super(name, length);
		this.name = name;
		this.length = length;
	}
}
