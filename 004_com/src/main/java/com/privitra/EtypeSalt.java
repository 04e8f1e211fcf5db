package com.privitra;

/**
 * Pairs an integer type with a time; used by LastReq for its entries.
 */
public final class EtypeSalt {
	private int etype;
	private KerberosTime salt;

	public EtypeSalt() {
	}

	public EtypeSalt(final int etype, final KerberosTime salt) {
		this.etype = etype;
		this.salt = salt;
	}
}
