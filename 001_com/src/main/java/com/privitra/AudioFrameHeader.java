package com.privitra;

import net.renvatec.utils.DataView;

/**
 * A sound format as a sink sees it, with the codec tag and sample rate by the names that the sink
 * filters on.
 */
public class AudioFrameHeader extends AudioFormat
{
	public int codec;
	public int sampleRate;

	/** Writes the format's WAVEFORMATEX fields, as the client's audio player reads them. */
	public static void writeHeader(DataView view, AudioFormat format)
	{
		AudioFormatInfo.writeShareHeader(view, format);
	}
}
