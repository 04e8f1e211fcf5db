package com.privitra;

/**
 * Scratch buffers used while decoding YUV frames.
 * Pixel data is stored as ARGB.
 */
public final class FrameBuffer {

    public int[] pixels;

    public int pixelCount;

    /* Decoded plane buffers. */
    byte[] yPlane;

    byte[] uPlane;

    byte[] vPlane;
   
    byte[] alphaPlane;
 
    /**
     * Every call to getInstance returns this one object, so all callers share and grow the same
     * buffers.
     */
    private static FrameBuffer instance = new FrameBuffer();

    /** Provides access to the singleton instance. */
    public static FrameBuffer getInstance() {
        return instance;
    }


    /** Prevents external instantiation. */
    private FrameBuffer() {
    	
    }

}
