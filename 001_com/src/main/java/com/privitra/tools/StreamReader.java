package com.privitra.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class reads an InputStream line by line in its own thread.
 * Each line is passed to the callback if one is set. The lines can also be
 * obtained as String via getResult method if returnOutput was set to true.
 *
 */
public class StreamReader extends Thread {
  /** The is. */
  InputStream is;

  /** The result. */
  String result = "";

  /** Return the output. */
  private boolean returnOutput = false;
  private StreamReaderCallback callback;
  /**
   * Atomic so exit() from another thread is seen by the reading loop.
   */
  private final AtomicBoolean running = new AtomicBoolean(true);

  /**
   * Constructor takes inputstream.
   *
   * @param is
   *          The inputstream reading from.
   * @param returnOutput
   *          If return output should be collected
   */
  StreamReader(InputStream is, boolean returnOutput) {
    // Callers outside the package cannot construct this; the constructor is package-private.
    this.is = is;
    this.returnOutput = returnOutput;
  }

  public void setCallback(StreamReaderCallback callback) {
    this.callback = callback;
  }

  /**
   * This the returned result.
   *
   * @return The value contains the inputstream IF returnOutput was set to true
   *         Otherwise the result is empty string
   *
   */
  public String getResult() {
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    String line;

    // Decodes with the platform default charset.
    BufferedReader br = new BufferedReader(new InputStreamReader(is));

    StringBuilder builder = null;

    if (returnOutput) {
      builder = new StringBuilder();
    }

    try {
      // The flag is checked only between lines, so exit() does not unblock a readLine already
      // waiting on the stream.
      while (running.get()) {
        line = br.readLine();
        if (line != null) {
          if (returnOutput) {
            // Every collected line ends with CRLF regardless of the line ending in the input.
            builder.append(line).append("\r\n");
          }
          if (callback != null) {
            callback.onLine(line);
          }
        } else {
          // End of stream ends the thread.
          break;
        }
      }
    } catch (Exception e) {
      // ignore, exit thread
    }

    if (returnOutput) {
      // Assigned only after the loop ends, so getResult returns "" while the thread is still
      // reading, and the field is not volatile.
      result = builder.toString();
    }

    try {
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops after the current line; joining the thread is up to the caller.
   */
  public void exit() {
    running.set(false);
  }

  /*
   * Utility methods
   */

  /**
   * Utility method to convert InputStream as a byte array.
   *
   * @param is
   *          InputStream
   * @return the bytes array containing values of inputstream
   * @throws IOException
   *           If any exception occurs during transfer
   *
   */
  public static byte[] toByte(InputStream is) throws IOException {
    ByteArrayOutputStream fo = new ByteArrayOutputStream();

    // Write the byte to output var.
    byte[] buffer = new byte[1024];
    int len;
    // Reads until end of stream, so this blocks on an open stream with no end.
    while ((len = is.read(buffer)) != -1) {
      fo.write(buffer, 0, len);
    }

    return fo.toByteArray();
  }

  /**
   * Utility method to read exactly len bytes, throws EOFException if the
   * stream ends before.
   *
   * @param in
   *          The input stream
   * @param dest
   *          The destination of the inputstream
   * @param off
   *          Offset in the destination
   * @param len
   *          Number of bytes to read
   * @throws IOException
   *           if I/O error occurs.
   */
  public static final void readFully(InputStream in, byte[] dest, int off, int len)
      throws IOException {
    int n;
    while (len > 0) {
      // A negative return means end of stream before len bytes arrived.
      if ((n = in.read(dest, off, len)) < 0) {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }

  /**
   * Utility method to fill the whole array, throws EOFException if the
   * stream ends before.
   *
   * @param in InputStream
   * @param dest Array as an input.
   *
   * @throws IOException
   *           if I/O error occurs.
   */
  public static final void readFully(InputStream in, byte[] dest) throws IOException {
    readFully(in, dest, 0, dest.length);
  }
}
