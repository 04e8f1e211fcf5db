/*
 * Receives each line, without its line ending, that a StreamReader thread reads.
 */
package com.privitra.tools;

public interface StreamReaderCallback {
  public void onLine(String line);
}
