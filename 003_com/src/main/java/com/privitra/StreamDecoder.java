package com.privitra;

/**
* final This final class StreamDecoder  is The Class StreamDecoder.
* 
* 
* 
*/
public final class StreamDecoder {

    public RdpConnection header;

    public FrameReader frameReader;

    public boolean ready;

    /**
     * Only frameReader is created; header stays null and ready stays false.
     */
    public StreamDecoder() {
        this.frameReader = new FrameReader();
        new YuvFrameDecoder();
    }

}
