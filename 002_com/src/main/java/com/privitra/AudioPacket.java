package com.privitra;

/**
 * Frame, channel and timestamp data of one audio packet, read from offset 0 onward.
 */
public final class AudioPacket 
{
	public int blockNumber;
	// the no of channels
	public int channelCount;
	// the timestamp
	public long timestamp;
	// the current read offset
	public int readOffset;
	// the codec tag of the stream format, which decides the framing sent to the client
	public int codec;
	
	public AudioPacket(int blockNumber,int channelCount,long timestamp)
	{
		this.blockNumber=blockNumber;
		this.channelCount=channelCount;
		this.timestamp=timestamp;
		// at the beginning
		this.readOffset=0;
	}
}
