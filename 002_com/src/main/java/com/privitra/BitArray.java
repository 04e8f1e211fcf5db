/*
 * Holds a fixed 32-bit set stored in four bytes, where bit 0 is the most significant bit of byte
 * 0. Bits are read and written one at a time through get and set, and both check the index against
 * bitLength. getBytes returns a copy of the backing array, so callers cannot change the bits
 * through it. Equality and hashing use the length and the byte content, and toString shows the
 * bits as grouped binary digits.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;

public final class BitArray {
    /**
     * bitLength bounds the indexes that get and set accept; both public constructors set it to 32,
     * which matches the four-byte array.
     */
    public int bitLength;
    private byte[] bytes;

    /**
     * Maps a bit index to its mask within its byte, counting from the high bit: index 10 lies in
     * byte 1 and gives 1 << (7 - 2), which is 0x20.
     */
    private static int bitMask(int bitIndex) {
        return (1 << (7 - (bitIndex % 8)));
    }

    public BitArray() throws IllegalArgumentException {
        this.bitLength = 32;
        this.bytes = new byte[4];
    }

    public BitArray(byte[] bytes) throws IllegalArgumentException {
        // At least four bytes (32 bits) are required; any bytes after the fourth are ignored by
        // the copy below.
        if (bytes.length << 3 < 32) {
            throw new IllegalArgumentException("Byte array too short to represent bit array of given length");
        }

        this.bitLength = 32;
        this.bytes = new byte[4];
        System.arraycopy(bytes, 0, this.bytes, 0, 4);

        this.bytes[this.bytes.length - 1] = this.bytes[this.bytes.length - 1];
    }

    private BitArray(BitArray other) {
        this.bitLength = other.bitLength;
        // The clone gets its own byte array, so calling set on a clone never changes the source.
        this.bytes = other.bytes.clone();
    }

    public final boolean get(int bitIndex) throws ArrayIndexOutOfBoundsException {
        if ((bitIndex < 0) || (bitIndex >= bitLength)) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(bitIndex));
        }
        return (bytes[bitIndex / 8] & bitMask(bitIndex)) != 0;
    }

    public final void set(int bitIndex, boolean value) throws ArrayIndexOutOfBoundsException {
        if ((bitIndex < 0) || (bitIndex >= bitLength)) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(bitIndex));
        }
        int byteIndex = bitIndex / 8;
        int bitMask = bitMask(bitIndex);

        if (value) {
            bytes[byteIndex] |= bitMask;
        } else {
            bytes[byteIndex] &= ~bitMask;
        }
    }

    public final byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if ((other == null) || !(other instanceof BitArray)) {
            return false;
        }
        BitArray rhs = (BitArray) other;
        if (rhs.bitLength != bitLength) {
            return false;
        }
        // The loop runs over this array's length; bitLength has already matched, and both public
        // constructors make four-byte arrays.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != rhs.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed here, so a byte of 0xFF adds -1 to the running hash.
            hash = hash * 31 + bytes[i];
        }

        return hash ^ bitLength;
    }

    @Override
    public final Object clone() {
        return new BitArray(this);
    }

    /**
     * Row n holds the four binary digits of n, most significant first, so one lookup writes a
     * whole nibble.
     */
    private static final byte[][] NIBBLE_TABLE = {
            {'0', '0', '0', '0'}, {'0', '0', '0', '1'},
            {'0', '0', '1', '0'}, {'0', '0', '1', '1'},
            {'0', '1', '0', '0'}, {'0', '1', '0', '1'},
            {'0', '1', '1', '0'}, {'0', '1', '1', '1'},
            {'1', '0', '0', '0'}, {'1', '0', '0', '1'},
            {'1', '0', '1', '0'}, {'1', '0', '1', '1'},
            {'1', '1', '0', '0'}, {'1', '1', '0', '1'},
            {'1', '1', '1', '0'}, {'1', '1', '1', '1'}
    };


    @Override
    public final String toString() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Every byte except the last is written as two nibbles followed by a space; with four
        // bytes this covers bits 0 to 23.
        for (int i = 0; i < bytes.length - 1; i++) {
            byte b = bytes[i];
            stream.write(NIBBLE_TABLE[(b >> 4) & 0xf], 0, 4);
            stream.write(NIBBLE_TABLE[b & 0xf], 0, 4);
            if ((i % 8) == 7) {
                stream.write('\n');
            } else {
                stream.write(' ');
            }
        }

        // The tail is written bit by bit from 8 * (bytes.length - 1), which is 24 here, up to
        // bitLength, so the last byte appears as eight digits with no separator after it.
        for (int i = 8 * (bytes.length - 1); i < bitLength; i++) {
            stream.write(get(i) ? '1' : '0');
        }

        return new String(stream.toByteArray());
    }
}
