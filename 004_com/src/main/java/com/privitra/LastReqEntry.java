package com.privitra;

/**
 * Pairs an integer type with a time; used by LastReq for its entries.
 */
public final class LastReqEntry {
	private int etype;
	private KerberosTime salt;

	public LastReqEntry() {
	}

	public LastReqEntry(final int etype, final KerberosTime salt) {
		this.etype = etype;
		this.salt = salt;
	}
}
