package com.privitra;

/**
 * Second step of the authentication handshake.
 */
public final class ChallengeMessage extends NtlmMessage {

	// ------------------------------------------------------------------------------------------------

	/**
	 * Negotiate flags sent by the server
	 */
	public int negotiateFlags;
	/**
	 * Optionally suggested by the server
	 */
	
	public String targetName;
	public byte[] serverChallenge;
	/**
	 * Stays 0 when the version flag 0x2000000 is clear.
	 */
	public long serverVersion;
	
	/**
	 * Never null; it stays empty when the challenge has no target info.
	 */
	public AvPairList targetInfo = new AvPairList();

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance
	 */
	public ChallengeMessage() {
		super();
	}
}
