package com.privitra;

public interface FrameListener {

	/**
	 * Frame bytes are buf[frameStart, idx); idx is an exclusive end. The buffer is reused, so copy
	 * the bytes before keeping them.
	 */
	public void onFrame(byte[] buf, int frameStart, int idx);

	public void onFinished();

	/**
	 * Called immediately after of beginning of stream.
	 */
	public void onStart();

}
