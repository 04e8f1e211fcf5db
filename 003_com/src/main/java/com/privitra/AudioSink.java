/*
 * Declares callbacks that receive data views, slices of raw buffers, format packets, resize,
 * channel and status events, plus flush and disconnect. Every method may throw IOException, so a
 * failure in a sink propagates to whoever delivers the data.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public interface AudioSink {
    
    public void receiveData(DataView data) throws IOException;

    /**
     * Takes only the region of data given by start and len instead of the whole view.
     */
    public void receiveDataRange(DataView data, int start, int len)  throws IOException;

    public void flush() throws IOException;

    public void handlePacket(AudioFormat packet)  throws IOException;
    
    public void disconnect()  throws IOException;

    public void onResize(int width, int height) throws IOException;

    public void sendBuffer(WaveInfo messageBuffer, byte[] buffer, int receivePosition, int available) throws IOException;

    public void onStringData(DataView data, String text) throws IOException;

    public void onChannelEvent(int tp, DisplaySettings settings) throws IOException;

    public void showStatus(String text)  throws IOException;

    public void showMessge(int severity, String code)  throws IOException;
}
