/*
 * Checked exception whose title, message and context fields are left null by both constructors.
 */
package com.privitra;

public final class ProtocolException extends Exception {
  public String errorTitle;

  public String errorMessage;

  public String errorContext;

  public ProtocolException(String message) {
    super(message);

  }

  public ProtocolException(Throwable cause) {

    super(cause);
  }
}
