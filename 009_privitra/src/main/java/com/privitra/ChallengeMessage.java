/*
 * Holds the fields createAuthenticateMessage parses out of the server's challenge message.
 */
package com.privitra;

public final class ChallengeMessage extends NtlmMessage {
  public int flags;

  public byte[] serverChallenge;

  public long timestamp;

  public String targetName;

  public TargetInfo targetInfo = new TargetInfo();
}
