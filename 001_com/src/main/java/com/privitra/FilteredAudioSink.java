/*
 * Decides which audio formats to take, using a numeric mode, and passes accepted audio on to a
 * StreamedAudioOutput. accepts rejects everything below 22050 Hz and then applies the rule for the
 * mode. writeAudio sends the format to the output before the first packet and again whenever a
 * different header object arrives, then forwards each packet tagged with that header's codec.
 * Volume and closeAudio calls go straight through, while open and close do nothing.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;

public final class FilteredAudioSink extends AudioSinkBase
{
	private StreamedAudioOutput output;
	private int mode;
	private AudioFrameHeader lastFormat;
	private int pending;

	public FilteredAudioSink(StreamedAudioOutput output, int mode)
	{
		this.output = output;
		this.mode = mode;
		this.pending = 0;
	}

	@Override
	public final boolean accepts(AudioFrameHeader format)
	{
		// Because this check runs first, modes 0 and 3 pass only exactly 22050 Hz, and the other
		// modes pass any rate from 22050 Hz up.
		if (format.sampleRate < 22050)
			return false;

		if (format.codec == 0xA106)
		{
			int pendingCount = this.pending;
		}

		switch (this.mode)
		{
			case 0:
				return format.codec == 49 && format.sampleRate == 22050;

			case 1:
				return format.codec == 1 || format.codec == 0xA106;

			case 2:
				return format.codec == 1;

			case 3:
				return format.codec == 49 && format.sampleRate == 22050;

			case 4:
				return format.codec == 0xA106;

			// Modes outside 0 to 4 accept every codec at an allowed rate.
			default:
				return true;
		}
	}

	@Override
	public final void open() {}

	@Override
	public final void close() {}

	@Override
	public final void writeAudio(AudioFrameHeader streamfmt,
		AudioPacket audioData, byte[] buf, int offset, int len)
		throws IOException, CryptoException
	{
		// This compares references, so a new header object with equal fields still causes
		// setAudiFormat to be called again.
		if (streamfmt != this.lastFormat)
		{
			if (streamfmt.codec == 49)
			{
				// This changes the caller's header object itself, so the forced value of 8 stays
				// on it after this call.
				streamfmt.bitsPerSample = 8;
			}

			this.output.setAudiFormat(streamfmt);
			this.lastFormat = streamfmt;
		}

		audioData.codec = streamfmt.codec;
		this.output.writeAudioData(audioData, buf, offset, len);
	}

	@Override
	public final void setVolume(int left, int right) throws IOException
	{
		this.output.setVolume(left, right);
	}

	@Override
	public final void closeAudio() throws IOException
	{
		this.output.closeAudio();
	}
}
