/*
 * Serializes the audio format fields into a DataView in little-endian order: 16-bit tag and
 * channels, 32-bit sample and byte rates, 16-bit block align, bits per sample and cbSize, then
 * cbSize bytes of extra data.
 */
package com.privitra;

import net.renvatec.utils.DataView;

/**
* <p>
* Audio format structure holding wFormatTag, nChannels, nSamplesPerSec and the
* other format parameters, written to a stream in little-endian order.
* </p>
*/
public final class AudioFormat {

    public int formatTag;
    public int channels;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
    /**
     * Starting at 0 means only the 18 fixed bytes are written until cbSize is set.
     */
    public int cbSize = 0;
    public byte[] extraData;

    public final void writeTo(DataView view) {
        view.setLittleEndian16(this.formatTag);
        view.setLittleEndian16(this.channels);
        view.setLittleEndian32(this.samplesPerSec);
        view.setLittleEndian32(this.avgBytesPerSec);
        view.setLittleEndian16(this.blockAlign);
        view.setLittleEndian16(this.bitsPerSample);
        view.setLittleEndian16(this.cbSize);

        // The extra data is read from index 0 of extraData for exactly cbSize bytes. The skip
        // afterwards puts the cursor after those bytes.
        if (this.cbSize > 0) {
            view.copyFromByteArray(this.extraData, 0, view.getPosition(), this.cbSize);
            view.skipPosition(cbSize);
        }

    }

    @Override
    public final String toString() {
      return "Audio Format, tag=" + formatTag + " nChannels=" + channels + " nSamplesPerSec=" + samplesPerSec
         + " nAvgBytesPerSec" + avgBytesPerSec
         + " nBlockAlign" + blockAlign + " bitsPerSample" + bitsPerSample + " cbSize=" + cbSize;

    }

}
