/*
 * Frames outgoing data in the SSH binary packet layout inside one DataBuffer: bytes 0-3 hold the
 * packet length, byte 4 the padding length, and the payload starts at offset 5. Callers reset,
 * write the payload, then call padding to fill the header and append random bytes.
 */
package com.privitra.websocket.ssh;

public class Packet {
	private static Random random = null;
	/**
	 * Shared by every Packet and must be set before padding runs, because synchronizing on a null
	 * field throws NullPointerException.
	 */
	static void setRandom(Random foo) {
		random = foo;
	}
	DataBuffer buffer;
	public Packet(DataBuffer buffer) {
		this.buffer = buffer;
	}

	public void reset() {
		buffer.index = 5;
	}

	byte[] lengthBytes=new byte[4];
	void padding(int bsize) {
		int len = buffer.index;
		// With a power-of-two bsize the mask keeps pad below bsize, so bsize is always added:
		// index 21 and bsize 8 give pad 3, then 11, a length field of 28 and a 32-byte packet.
		int pad = (-len) & (bsize-1);
		if(pad<bsize)
			pad += bsize;
		len = len - 4 + pad;
		lengthBytes[0] = (byte) (len >> 24);
		lengthBytes[1] = (byte) (len >>> 16);
		lengthBytes[2] = (byte) (len >>> 8);
		lengthBytes[3] = (byte) len;
		System.arraycopy(lengthBytes, 0, buffer.buffer, 0, 4);
		buffer.buffer[4] = (byte) pad;
		synchronized (random) {
			random.fill(buffer.buffer, buffer.index, pad); // padding
		}
		buffer.skipWrite(pad);
	}

	/**
	 * Uses a header of a command byte and two ints ending at offset 14. It sizes room for a
	 * len-byte payload plus padding, mac and 32 spare bytes, moves trailing data to s, stores len
	 * at offset 10 and returns s.
	 */
	int shift(int len, int bsize, int mac) {
		int s = len + 5 + 9;
		int pad = (-s)&(bsize-1);
		if(pad<bsize) {
			pad += bsize;
		}
		s = s + pad + mac;
		s += 32;
		if(buffer.buffer.length < s + buffer.index - 5 - 9 - len) {
			byte[] tmpString = new byte[s+buffer.index-5-9-len];
			System.arraycopy(buffer.buffer, 0, tmpString, 0, buffer.buffer.length);
			buffer.buffer = tmpString;
		}
		System.arraycopy(buffer.buffer, len+5+9, buffer.buffer, s, buffer.index-5-9-len);
		buffer.index = 10;
		buffer.putInt(len);
		buffer.index = len+5+9;
		return s;
	}
	
	/**
	 * Moves the number of bytes given by to, starting at offset from, back to offset 14, then
	 * fills in the command, length and to, and sets the index just past that data.
	 */
	void unshift(byte command, int length, int from, int to){
		System.arraycopy(buffer.buffer, from, buffer.buffer, 14, to);
		buffer.buffer[5]=command;
		buffer.index=6;
		buffer.putInt(length);
		buffer.putInt(to);
		buffer.index=to+5+9;
	}
	
	DataBuffer getBuffer() {
		return buffer;
	}
}
