/*
 * Checked base exception for NTLM failures, extended by NtlmFormatException.
 */
package com.privitra;

public class NtlmException extends Exception {
  public NtlmException() {
  }

  public NtlmException(String message) {
    super(message);
  }
}
