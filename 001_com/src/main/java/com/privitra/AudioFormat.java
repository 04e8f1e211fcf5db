/*
 * Holds the fields of an audio format description (tag, channels, sample and byte rates, block
 * alignment, sample size, extra bytes) and prints them as one line for logging.
 */
package com.privitra;

public class AudioFormat
{
    public int tag;
    public int channels;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
    /**
     * hasExtra starts false and cbSize zero; toString prints cbSize but not extraData.
     */
    public boolean hasExtra = false;
    public int cbSize = 0;
    public byte[] extraData;

    @Override
    public String toString()
    {
        String select
                = "Audio Format, tag=" + tag + " nChannels=" + channels
                + " nSamplesPerSec=" + samplesPerSec + " nAvgBytesPerSec" + avgBytesPerSec
                + " nBlockAlign" + blockAlign + " bitsPerSample" + bitsPerSample + " cbSize=" + cbSize;

        return select;
    }
}
