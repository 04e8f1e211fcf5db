package com.privitra;

import java.io.IOException;

/**
 * Where a sound channel's output goes: the format first, then the packets of sound data.
 */
public interface AudioOutputTarget
{
	void setVolume(int left, int right) throws IOException;

	void setAudiFormat(AudioFormat fmt) throws IOException;

	void writeAudioData(AudioPacket packet, byte[] data, int offset, int length) throws IOException;

	void closeAudio() throws IOException;
}
