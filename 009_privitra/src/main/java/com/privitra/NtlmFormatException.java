/*
 * NtlmException thrown when a challenge message field points outside the data.
 */
package com.privitra;

public final class NtlmFormatException extends NtlmException {
  public NtlmFormatException(String message) {
    super(message);
  }
}
