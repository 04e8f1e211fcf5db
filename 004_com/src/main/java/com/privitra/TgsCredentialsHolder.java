/*
 * Pairs a KerberosTicket with an EncKdcRepPart in two public, mutable fields.
 */
package com.privitra;

public class TgsCredentialsHolder {
	public KerberosTicket ticket;

	public EncKdcRepPart key;

	public TgsCredentialsHolder(final KerberosTicket ticket, final EncKdcRepPart key) {
		this.ticket = ticket;
		this.key = key;
	}
}
