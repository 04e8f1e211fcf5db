/*
 * Holds one recorded chunk, its type, and its capture time.
 */
package com.privitra.recording;

public class RecordingObj {
	int type;
	int offset;
	int length;
	byte[] data;
	long time;
	public boolean ignorType;

	public RecordingObj(int type, byte[] data) {
		this(type, data, 0, data.length);
	}

	public RecordingObj(int type, byte[] data, int offset, int length) {
		this(type, data, offset, length, false);
	}

	public RecordingObj(int type, byte[] data, int offset, int length, boolean ignorType) {
		this.type = type;
		this.data = new byte[length];
		// Copies only the given slice, so offset becomes 0 and later changes to the caller's array
		// do not affect the record.
		System.arraycopy(data, offset, this.data, 0, length);
		// Stamped at construction, not when written out.
		this.time = System.currentTimeMillis();
		this.offset = 0;
		this.length = length;
		this.ignorType = ignorType;
	}
}
