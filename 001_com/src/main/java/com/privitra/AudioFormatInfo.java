/*
 * Extends AudioFormat with a flag for formats the client can play, and writes any AudioFormat as a
 * share header: seven little-endian fields, then cbSize bytes of extra data.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class AudioFormatInfo extends AudioFormat
{
  /** Set when the client can play this format of the server's list. */
  public boolean supported;

  public static void writeShareHeader(DataView view, AudioFormat format)
  {
    view.setLittleEndian16(format.tag);
    view.setLittleEndian16(format.channels);
    view.setLittleEndian32(format.samplesPerSec);
    view.setLittleEndian32(format.avgBytesPerSec);
    view.setLittleEndian16(format.blockAlign);
    view.setLittleEndian16(format.bitsPerSample);
    view.setLittleEndian16(format.cbSize);

    // Copies cbSize extra bytes at the current position, then skipPosition moves past them.
    if (format.cbSize > 0) {
      view.copyFromByteArray(format.extraData, 0, view.getPosition(), format.cbSize);
      view.skipPosition(format.cbSize);
    }
  }
}
