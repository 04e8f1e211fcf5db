/*
 * Holds the fields of an NTLM challenge message; targetInfo starts empty so AvPair entries can be
 * appended without a null check.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * A NTLM challenge message.
 */
public final class NtlmChallengeMessage extends NtlmMessage {

	public int flags;

	public byte[] serverChallenge;

	public String targetName;

	String netbiosDomain;

	String netbiosComputer;

	String dnsComputer;

	public long timestamp;

	public List<AvPair> targetInfo = new ArrayList<AvPair>();
}
