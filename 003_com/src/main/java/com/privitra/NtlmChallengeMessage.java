/*
 * Holds fields of an NTLM CHALLENGE message, with targetInfoPairs starting empty to collect AvPair
 * entries.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class NtlmChallengeMessage extends NtlmMessage {
	public int flags;
	public byte[] serverChallenge;
	String domain;
	String user;
	String host;
	public List<AvPair> targetInfoPairs;

	public NtlmChallengeMessage() {
		targetInfoPairs = new ArrayList<AvPair>();
	}
}
