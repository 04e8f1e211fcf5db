package com.privitra;

/**
 * Block number, wave timestamp and arrival time of one audio packet, read from offset 0 onward.
 */
public final class AudioPacket 
{
	public int blockNumber;
	// the wTimeStamp of the wave PDU
	public int waveTimestamp;
	// the timestamp
	public long timestamp;
	// the current read offset
	public int readOffset;
	// the codec tag of the stream format, which decides the framing sent to the client
	public int codec;
	
	public AudioPacket(int blockNumber,int waveTimestamp,long timestamp)
	{
		this.blockNumber=blockNumber;
		this.waveTimestamp=waveTimestamp;
		this.timestamp=timestamp;
		// at the beginning
		this.readOffset=0;
	}
}
