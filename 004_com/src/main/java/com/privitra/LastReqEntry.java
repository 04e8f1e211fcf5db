/*
 * Holds a last-request type code and its time in private fields, with no accessors.
 */
package com.privitra;

public final class LastReqEntry {
	private int type;
	private KerberosTime time;

	public LastReqEntry() {
	}

	public LastReqEntry(final int type, final KerberosTime time) {
		this.type = type;
		this.time = time;
	}
}
