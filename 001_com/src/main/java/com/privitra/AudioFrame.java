package com.privitra;

/**
 * One wave of the sound channel as it goes to the client: its format tag, the running index of
 * the frame and the time it was received.
 */
public final class AudioFrame {
	public int formatTag;
	public int index;
	public long timestamp;
	public int size;

	public AudioFrame(int formatTag, int index, long timestamp) {
		this.formatTag = formatTag;
		this.index = index;
		this.timestamp = timestamp;
	}
}
