package com.privitra;

/**
* Reads bit fields MSB-first from a window of a byte array.
*/
public final class BitReader {

    /* Each bit is consumed MSB-first from the current byte. */
    private byte[] data;

    private int length;

    private int bytePos;

    private int bitPos;

    private int offset;

    /** @param streamData pointer to src decoding streams.
		@param startOffset start index in the stream.
		@param totalLength total length to read. */
    public BitReader(byte[] streamData, int startOffset, int totalLength) {
        init(streamData, startOffset, totalLength);
    }

    public BitReader() {

    }

    /** @param streamData pointer to src decoding streams.
		@param startOffset start index in the stream.
		@param totalLength total length to read. */
    public final void init(byte[] streamData, int startOffset, int totalLength) {
        this.data = streamData;
        this.length = totalLength;
        this.bytePos = 0;
        // A bitPos of 8 means no bit of the current byte has been consumed yet.
        this.bitPos = 8;
        this.offset = startOffset;
    }

    /** Retrieves next bits
    @param n number of bits to consume
    @return value represented by the bits */
    public final int readBits(int n) {
        int v = 0;
        // Reading stops at the end of the window, so a request past it returns only the bits read
        // so far, with no error.
        while (this.bytePos < this.length && n > 0) {
            // Takes at most what is left of the current byte; a 12-bit read with 8 bits left takes
            // 8 bits, then 4 from the next byte.
            int shift = n > this.bitPos ? this.bitPos : n;
            if (v != 0)
                v <<= shift;
            // The mask drops the sign bits a negative byte brings in when shifted.
            v |= (this.data[this.bytePos + this.offset] >> (this.bitPos - shift)) & ((1 << shift) - 1);
            this.bitPos -= shift;
            n -= shift;
            if (this.bitPos == 0) {
                this.bitPos = 8;
                this.bytePos++;
            }
        }
        return v;
    }

    /**
    * This final method isExhausted is  checks whether exhausted.
     *
     * @return boolean
     */
    public final boolean isExhausted() {
        // True once every byte of the window has been consumed, even if readBits just returned
        // fewer bits than asked.
        if (this.bytePos >= this.length)
            return true;
        return false;
    }

}
