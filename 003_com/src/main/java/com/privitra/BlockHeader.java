package com.privitra;

/**
 * Decoded tile: its position inside the frame, the lengths of its Y/U/V
 * payloads, and a 64x64 ARGB pixel buffer.
 */
public final class BlockHeader {

    /* Byte lengths of the Y, U and V payloads. */
    int sizeY;

    int sizeU;

    int sizeV;

    /* Pixel coordinates of the tile inside the full frame. */
    public int offsetX;

    /**
     * Like offsetX, this is set by FrameReader to a tile index times 64.
     */
    public int offsetY;

    /* Final ARGB buffer. */
    public int[] rgbaPixels = new int[4096];

}
