/*
 * Sink for decoded audio: callers set per-channel volume and the stream format, write byte ranges
 * tied to a frame, and close it; each call may throw IOException.
 */
package com.privitra;

import java.io.IOException;

public interface AudioOutput 
{
    public void setVolume(int lLeft,int lRight) throws IOException;
	public void setAudiFormat(AudioFormat format) throws IOException;
	public void writeAudioData(AudioFrame frame,byte[] data,int offset,int length) throws IOException;
	public void closeAudio() throws IOException;
}
