package com.privitra;

import java.util.Arrays;

/**
 * KerberosFlags of RFC 4120 5.2.8: a BIT STRING of at least 32 bits, bit 0 being the high bit
 * of the first octet.
 */
public class KerberosFlags implements Cloneable {
	private boolean[] bits;

	public KerberosFlags() {
		this.bits = new boolean[32];
	}

	/** From the octets of the bit string (without the unused-bits octet). */
	public KerberosFlags(byte[] data) {
		this.bits = new boolean[Math.max(32, data.length * 8)];
		for (int i = 0; i < data.length * 8; i++) {
			bits[i] = (data[i / 8] & (0x80 >>> (i % 8))) != 0;
		}
	}

	public final void set(int index, boolean value) {
		if (index >= bits.length) {
			bits = Arrays.copyOf(bits, index + 1);
		}
		bits[index] = value;
	}

	public final boolean get(int index) {
		return index < bits.length && bits[index];
	}

	public final void setBit(int index, boolean value) {
		set(index, value);
	}

	public final boolean getBit(int index) {
		return get(index);
	}

	public final byte[] toByteArray() {
		byte[] out = new byte[(bits.length + 7) / 8];
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				out[i / 8] |= 0x80 >>> (i % 8);
			}
		}
		return out;
	}

	/** DER BIT STRING: tag 3, length, unused-bits count, octets. */
	public final byte[] encode() {
		byte[] octets = toByteArray();
		byte[] content = new byte[octets.length + 1];
		content[0] = (byte) (octets.length * 8 - bits.length);
		System.arraycopy(octets, 0, content, 1, octets.length);
		DerWriter w = new DerWriter();
		w.writeTagged((byte) 0x03, content);
		return w.toByteArray();
	}

	@Override
	public Object clone() {
		try {
			KerberosFlags copy = (KerberosFlags) super.clone();
			copy.bits = bits.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(bits.length);
		for (boolean b : bits) {
			sb.append(b ? '1' : '0');
		}
		return sb.toString();
	}
}
