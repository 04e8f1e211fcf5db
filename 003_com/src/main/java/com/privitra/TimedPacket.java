/*
 * Holds a private copy of a byte range together with a type code and the wall-clock time at which
 * it was created.
 */
package com.privitra;

public final class TimedPacket {
	public int type;
	
	public byte[] data;
	
	public int length;
	
	public long timestamp;

	public TimedPacket(byte[] pData) {
		// Copies the first 7 bytes with type 60; an array shorter than 7 bytes makes arraycopy
		// throw IndexOutOfBoundsException.
		this(60,pData,0,7);
	}

	public TimedPacket(int pType,byte[] pData,int offset,int pLength) {
		type = pType;
		data = new byte[pLength];
		// Copies the bytes, so later changes to pData do not affect this packet.
		System.arraycopy(pData,offset,data,0,pLength);
		timestamp = System.currentTimeMillis();
		length = pLength;
	}

}
