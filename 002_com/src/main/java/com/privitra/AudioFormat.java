/*
 * Mutable holder for an audio stream format: format tag, channel count, sample and byte rates,
 * block alignment and sample size, plus codec-specific extra bytes with a size field; toString
 * prints them in one line.
 */
package com.privitra;

public class AudioFormat
{
	public int formatTag;
	public int channels;
	public int samplesPerSec;
	public int avgBytesPerSec;
	public int blockAlign;
	public int bitsPerSample;
	// support codec specific data
	public boolean valid=false;
	public int cbSize=0;
	public byte[] extraData;
	
	@Override
	public String toString()
	{
		return "Audio Format, tag=" + formatTag
				+ " nChannels=" + channels
				+ " nSamplesPerSec=" + samplesPerSec
				+ " nAvgBytesPerSec" + avgBytesPerSec
				+ " nBlockAlign" + blockAlign
				+ " bitsPerSample" + bitsPerSample
				+ " cbSize=" + cbSize;	
	}
}
