package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;

/**
 * A sound channel's end: it says which formats it takes and plays the packets of those formats.
 */
public abstract class AudioSinkBase
{
	public abstract boolean accepts(AudioFrameHeader format);

	public abstract void open();

	public abstract void close();

	public abstract void writeAudio(AudioFrameHeader format, AudioPacket packet, byte[] data, int offset, int length)
			throws IOException, CryptoException;

	public abstract void setVolume(int left, int right) throws IOException;

	public abstract void closeAudio() throws IOException;
}
