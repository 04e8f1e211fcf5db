/*
 * Checked exception with a message, caught by ClientThread while reading request headers.
 */
package com.privitra;

public final class ProtocolException extends Exception {

  public ProtocolException(String message) {
    super(message);
  }
}
