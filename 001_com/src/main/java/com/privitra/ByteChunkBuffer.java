/*
 * Collects byte arrays in order and joins them into one array on demand. append keeps each chunk
 * by reference, and toByteArray makes two passes over the list: the first sums the lengths, the
 * second copies each chunk at a running offset.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Very simple implementation which keeps chunks of bytes and put them together
 * when converting to a byte[].
 */
public final class ByteChunkBuffer {
    public ArrayList<byte[]> chunks = new ArrayList();

    /**
     * Only the reference is stored, so changes made to a chunk before toByteArray appear in the
     * result.
     */
    public final void append(byte[] chunk) {
        this.chunks.add(chunk);
    }

    public final byte[] toByteArray() {
        int totalLength = 0;
        Iterator sizeIterator = this.chunks.iterator();

        byte[] chunk;
        byte[] result;
        while (sizeIterator.hasNext()) {
            chunk = (byte[]) sizeIterator.next();
            totalLength += chunk.length;
        }

        // With no chunks the sum is 0 and an empty array is returned.
        result = new byte[totalLength];
        int offset = 0;
        Iterator copyIterator = this.chunks.iterator();

        while (copyIterator.hasNext()) {
            chunk = (byte[]) copyIterator.next();
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }

        return result;
    }
}
