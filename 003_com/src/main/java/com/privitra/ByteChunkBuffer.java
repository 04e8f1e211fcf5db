/*
 * Collects byte-array chunks in a list and joins them into one contiguous array.
 */
package com.privitra;

import java.util.ArrayList;

public final class ByteChunkBuffer {

    ArrayList<byte[]> chunks = new ArrayList<byte[]>();

    /**
     * Makes two passes: the first sums the lengths and the second copies the chunks in list order.
     * For example, chunks of 3 and 2 bytes give a 5-byte array with the second chunk at offset 3,
     * and an empty list gives a zero-length array.
     */
    public final byte[] toByteArray() {
        int size = 0;

        for (byte b[] : chunks) {
            size += b.length;
        }

        byte[] out = new byte[size];

        size = 0;
        for (byte b[] : chunks) {
            System.arraycopy(b, 0, out, size, b.length);
            size += b.length;
        }

        return out;
    }
}
