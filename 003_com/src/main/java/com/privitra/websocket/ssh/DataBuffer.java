package com.privitra.websocket.ssh;

/**
 * Growable byte buffer of an SSH packet: bytes are written at index and read from readIndex.
 */
public class DataBuffer {
	public byte[] buffer;
	public int index;
	public int readIndex;

	public DataBuffer(int size) {
		buffer = new byte[size];
	}

	public DataBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	private void ensure(int n) {
		if (buffer.length < index + n) {
			byte[] tmp = new byte[(index + n) * 2];
			System.arraycopy(buffer, 0, tmp, 0, index);
			buffer = tmp;
		}
	}

	public void putInt(int val) {
		ensure(4);
		buffer[index++] = (byte) (val >>> 24);
		buffer[index++] = (byte) (val >>> 16);
		buffer[index++] = (byte) (val >>> 8);
		buffer[index++] = (byte) val;
	}

	public void skipWrite(int n) {
		ensure(n);
		index += n;
	}

	public int getInt() {
		int v = ((buffer[readIndex] & 0xff) << 24) | ((buffer[readIndex + 1] & 0xff) << 16)
				| ((buffer[readIndex + 2] & 0xff) << 8) | (buffer[readIndex + 3] & 0xff);
		readIndex += 4;
		return v;
	}

	public void getByte(byte[] foo, int start, int len) {
		System.arraycopy(buffer, readIndex, foo, start, len);
		readIndex += len;
	}
}
