package com.privitra;

/**
 * A Ticket ([APPLICATION 1], RFC 4120 5.3) as the KDC issued it: the client never opens it, it
 * forwards its DER bytes.
 */
public final class KerberosTicket implements Cloneable {
	private final byte[] der;

	public KerberosTicket(byte[] der) {
		this.der = der;
	}

	public final byte[] encode() {
		return der.clone();
	}

	@Override
	public final Object clone() {
		return new KerberosTicket(der.clone());
	}
}
