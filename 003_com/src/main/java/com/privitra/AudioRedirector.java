/*
 * Passes audio to an AudioSink: acceptsFormat filters offered formats, writePCM announces each new
 * format object before sending buffers, and timing and stop calls go straight through.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;

public final class AudioRedirector extends ChannelHandler {
	
	private AudioSink output;
	private int soundPref;
	private AudioFormat currentFormat;

	public AudioRedirector(AudioSink outputSink, int audioQuality) {

		this.output = outputSink;
		this.soundPref = audioQuality;
	}

	@Override
	public final boolean acceptsFormat(AudioFormat format) {
		
		// Below 22050 is rejected; tag 1 then passes, and tag 49 passes only mono at exactly 22050
		// with soundPref 0.
		if (format.samplesPerSec < 22050)
			return false;
		
		switch (format.formatTag) {
		case 1:
			return true;
		case 49:
			if ((format.channels == 1) && (soundPref == 0)
					&& (format.samplesPerSec == 22050))
				return true;
		}
		
		return false;
	}

	@Override
	public final void open() {
	}

	@Override
	public final void close() {
	}

	@Override
	public final void writePCM(AudioFormat format, WaveInfo le, byte[] buf, int offset, int datalen)
			throws IOException, CryptoException {
		
		// Reference comparison: each different format object is announced again, with tag 49
		// forced to 8 bits first.
		if (format != currentFormat) {
			
			if (format.formatTag == 49)
				format.bitsPerSample = 8;
			
			output.handlePacket(format);
			
			currentFormat = format;
		}
		
		le.formatTag = format.formatTag;
		
		output.sendBuffer(le, buf, offset, datalen);
	}

	@Override
	public final void updateTiming(int hnsPlayTime, int hnsLatency) throws IOException {
		output.updateTiming(hnsPlayTime, hnsLatency);
	}

	@Override
	public final void stop() throws IOException {
		output.stop();
	}
}
