package com.privitra;

/**
 * ScratchBuffer is a reusable 8-byte buffer.
 */
public final class ScratchBuffer {

    /**
     * Always 8 bytes; CounterWithScratch.reset swaps in a fresh 8-byte array.
     */
    byte[] data = new byte[8];

}
