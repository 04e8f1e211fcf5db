package com.privitra.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Class SimpleBuffer.
 *
 */
public class SimpleBuffer implements BufferInterface {

  /** The data. */
  private byte[] data;

  /** The length. */
  private int length = 0;

  /** The position. */
  private int position = 0;

  /** The in. */
  private InputStream in;

  /**
   * Instantiates a new simple buffer.
   *
   * @param size
   *          the size
   * @param in
   *          the in
   */
  public SimpleBuffer(final int size, InputStream in) {
    data = new byte[size];
    this.in = in;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#getData()
   */
  @Override
  public byte[] getData() {
    return data;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#getByte(int)
   */
  @Override
  public int getByte(int i) {
    return data[i];
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#getLength()
   */
  @Override
  public int getLength() {
    return length;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#getPosition()
   */
  @Override
  public int getPosition() {
    return position;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#read(int, boolean)
   */
  @Override
  public void read(int extralen, boolean initialReadNotLenzero) throws IOException {

    if (initialReadNotLenzero) {
      position = 0;
      length = 0;
    }
    // The buffer must hold everything already read plus the extra bytes requested.
    int pos = position + extralen;
    if (pos > data.length) {

      // enlarge the data buffer we don't shrink it

      byte[] dest = new byte[Math.max(pos, 1024)];
      if (position > 0) {
        System.arraycopy(data, 0, dest, 0, position);
      }
      data = dest;
    }
    int n;
    while (extralen > 0) {
      // Loops because a single read may return fewer bytes than asked; end of stream before
      // extralen is satisfied throws.
      if ((n = in.read(data, position, extralen)) < 0) {
        throw new EOFException();
      }
      position += n;
      extralen -= n;
    }
    // Length always equals position after this call, covering both old and newly read bytes.
    length = position;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.privitra.tools.BufferInterface#read()
   */
  @Override
  public void read() throws IOException {
    // A single read that may fill only part of the array; length can be 0.
    length = in.read(data);
    if (length < 0) {
      throw new EOFException();
    }
    position = 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.privitra.tools.BufferInterface#close()
   */
  @Override
  public void close() {
    try {
      in.close();
      // The array is dropped only if close succeeds.
      data = null;
    } catch (IOException e) {
      // just destroy it, the close has no meaning
    }
  }

  /**
   * Resets the internal pointers on the byte array but preserves the buffer.
   */
  @Override
  public void reset() {
    length = 0;
    position = 0;
  }
}
