package com.privitra;

import java.io.IOException;

/**
 * A Kerberos message of RFC 4120 (AP-REP, KRB-ERROR, ...): protocol version, message type, and
 * the parsing of its DER form.
 */
public abstract class KerberosMessage {
	public int protocolVersion = 5;
	public int messageType;

	protected KerberosMessage(int messageType) {
		this.messageType = messageType;
	}

	public abstract void parse(byte[] data) throws ChannelException, IOException;
}
