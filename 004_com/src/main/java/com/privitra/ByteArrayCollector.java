/*
 * Collects byte arrays in the order they are added and joins them into one new array when asked.
 */
package com.privitra;

import java.util.ArrayList;

public final class ByteArrayCollector {
  public ArrayList<byte[]> l = new ArrayList<byte[]>();

  public final void add(byte[] b) {
    l.add(b);
  }

  /**
   * Sums all the lengths first to size the result, then copies each chunk at a running offset. For
   * example, chunks of 2 and 3 bytes give 5 bytes, with the second chunk starting at index 2.
   */
  public final byte[] toByteArray() {
    int i = 0;
    for (byte[] bL : l) {
      i += bL.length;
    }
    byte[] b = new byte[i];
    i = 0;
    for (byte[] bL : l) {
      System.arraycopy(bL, 0, b, i, bL.length);
      i += bL.length;
    }
    return b;
  }
}
