package com.privitra;

/**
* final This final class FrameState  is The Class FrameState.
* 
* 
* 
*/
public final class FrameState {

    /**
     * Holds the 4-bit value from decodeFrame, from 0 to 15.
     */
    public int frameIndex;

    /* These are the Y', U, and V components of an ycbcr image */

    public short[] yChannel = new short[4096];

    public short[] uChannel = new short[4096];

    public short[] vChannel = new short[4096];

    public short[] rgbScratch = new short[4096];

    public BitReader bitReader = new BitReader();

}
