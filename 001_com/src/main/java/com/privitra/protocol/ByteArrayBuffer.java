/*
 * Growable byte array with a write position, used as a backing store that callers read by absolute
 * offsets. Appends grow the array as needed, while delete and adjustCapability shift or trim its
 * content. Any offsets held outside this class must be corrected by the caller after such changes.
 */
package com.privitra.protocol;

import com.privitra.tools.StringUtil;

public class ByteArrayBuffer {
	private byte[] buf;
	private int position;
	private int capability;
	private static final int DEFAULT_SIZE = 1024;
	private static final int SPACE = 32;

	public ByteArrayBuffer(int size) {
		this.buf = new byte[size];
		this.capability = size;
	}

	public ByteArrayBuffer() {
		this(1024);
	}

	public void reset() {
		this.position = 0;
	}

	/**
	 * Adds size to the capacity; a negative size shrinks it, content past the new end is lost, and
	 * the position is clamped to the new end. A result of zero or less throws.
	 */
	public void adjustCapability(int size) {
		int newCapability = this.capability + size;
		if (newCapability > 0) {
			byte[] newBuf = new byte[newCapability];
			System.arraycopy(this.buf, 0, newBuf, 0, Math.min(newCapability, this.capability));
			this.capability = newCapability;
			this.buf = newBuf;
			if (this.position > newCapability) {
				this.position = newCapability;
			}

		} else {
			throw new RuntimeException("New size is " + newCapability);
		}
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int pos) {
		this.position = pos;
	}

	/**
	 * A full buffer grows by a fixed 1024 bytes.
	 */
	public void add(byte b) {
		if (this.position >= this.capability) {
			this.adjustCapability(1024);
		}

		this.buf[this.position++] = b;
	}

	public void addByets(byte[] bytes) {
		int space = this.capability - this.position;
		int spaceAfter = space - bytes.length;
		int len = bytes.length;
		// Grows by the shortfall or by 1024, whichever is larger. Example: capacity 1024, position
		// 1000, 100 bytes to add: 24 free, 76 short, so the capacity becomes 2048.
		if (spaceAfter < 0) {
			int lessSpace = -spaceAfter;
			int increase = Math.max(1024, lessSpace);
			this.adjustCapability(increase);
		}

		System.arraycopy(bytes, 0, this.buf, this.position, len);
		this.position += len;
	}

	public byte get(int pos) {
		return this.buf[pos];
	}

	public int getCapability() {
		return this.capability;
	}

	/**
	 * Counts free capacity after the position, not unread data.
	 */
	public boolean hasMore(int need) {
		return this.capability - this.position >= need;
	}

	public String getAsciiString(int posBegin, int posEnd) {
		return StringUtil.fromAsciiBytes(this.buf, posBegin, posEnd);
	}

	public byte[] getBytes(int posBegin, int posEnd, boolean skipSpace) {
		// Leading and trailing ASCII spaces (32) are left out of the copy.
		if (skipSpace) {
			while (this.buf[posBegin] == 32 && posBegin < posEnd) {
				++posBegin;
			}

			while (this.buf[posEnd - 1] == 32 && posEnd > posBegin) {
				--posEnd;
			}
		}

		if (posBegin > posEnd) {
			throw new RuntimeException("Being > end: " + posBegin + " > " + posEnd);
		} else {
			int len = posEnd - posBegin;
			byte[] bytes = new byte[len];
			System.arraycopy(this.buf, posBegin, bytes, 0, len);
			return bytes;
		}
	}

	public boolean equalsAsciiIgnoreCase(String str, int posBegin, int posEnd, boolean skipSpace) {
		// Only trailing spaces are dropped here, not leading ones.
		if (skipSpace) {
			while (this.buf[posEnd - 1] == 32) {
				--posEnd;
			}
		}

		if (posBegin > posEnd) {
			return str.length() == 0;
		} else {
			int len = posEnd - posBegin;
			if (len != str.length()) {
				return false;
			} else {
				for (int i = 0; i < len; ++i) {
					byte b1 = this.buf[posBegin + i];
					byte b2 = (byte) str.charAt(i);
					// A byte matches exactly or with bit 0x20 flipped, the ASCII case bit: 'a'
					// (97) ^ 32 = 'A' (65).
					if (b1 != b2 && (b1 ^ 32) != b2) {
						return false;
					}
				}

				return true;
			}
		}
	}

	/**
	 * Removes [posBegin, posEnd) and shifts the following bytes left. The capacity shrinks by the
	 * same length, so the array ends up smaller by exactly the removed span.
	 */
	public void delete(int posBegin, int posEnd) {
		if (posBegin >= 0 && posEnd <= this.position) {
			int spaceLessMe = posEnd - posBegin;
			this.capability -= spaceLessMe;
			byte[] newBuf = new byte[this.capability];
			System.arraycopy(this.buf, 0, newBuf, 0, posBegin);
			System.arraycopy(this.buf, posEnd, newBuf, posBegin, this.position - posEnd);
			this.buf = newBuf;
			this.position -= spaceLessMe;
		} else {
			throw new RuntimeException("Out of inde");
		}
	}

	/**
	 * Copies only the written bytes, from 0 up to the position.
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[this.position];
		System.arraycopy(this.buf, 0, bytes, 0, this.position);
		return bytes;
	}
}
