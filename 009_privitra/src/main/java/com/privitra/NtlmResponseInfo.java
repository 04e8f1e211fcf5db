/*
 * Pairs the NT proof with the response blob it was computed over.
 */
package com.privitra;

public final class NtlmResponseInfo {
  public byte[] ntProof;

  public byte[] responseBlob;
}
