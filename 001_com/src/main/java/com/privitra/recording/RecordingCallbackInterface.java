package com.privitra.recording;

/**
 * A call back interface to indicate that a recording file size reaches a limit.
 * 
 */
public interface RecordingCallbackInterface {
	/**
	 * When file size reaches a specific limit.
	 * @param fileSize
	 */
	public void onSizeReachLimit(long fileSize);
}
