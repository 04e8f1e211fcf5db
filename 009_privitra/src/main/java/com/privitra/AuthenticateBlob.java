/*
 * Carries the timestamp, random client challenge and target info that become the NTLM response
 * blob.
 */
package com.privitra;

public final class AuthenticateBlob {
  public long timestamp;

  public byte[] clientChallenge;

  public TargetInfo targetInfo;
}
