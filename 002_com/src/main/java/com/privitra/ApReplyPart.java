package com.privitra;

/**
 * EncAPRepPart of RFC 4120 5.5.2 as the AP-REP's decrypted part gives it: the authenticator's
 * ctime and cusec echoed back, the acceptor's subkey and its sequence number.
 */
public final class ApReplyPart {
	public PreAuthList ctime;
	public int cusec;
	public KeyData subKey;
	public int seqNumber;
}
