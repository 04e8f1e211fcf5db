/*
 * Groups a principal, realm, flag word, time and sequence number into one mutable record. copy,
 * which clone also uses, takes the principal through its own copy method, builds a new
 * KerberosTime from the old time's value and reuses the same Realm reference.
 */
package com.privitra;

public final class CredentialEntry {
	public PrincipalName principal;
	public Realm realm;

	public int flags;

	public KerberosTime time;

	public int sequenceNumber;

	public CredentialEntry() {
		super();
	}

	public CredentialEntry(final PrincipalName principal, final Realm realm, final KerberosTime time, final int sequenceNumber) {
		super();
		this.principal = principal;
		this.realm = realm;
		// A new entry always starts with all flags clear; the caller sets them afterwards.
		this.flags = 0;
		this.time = time;
		this.sequenceNumber = sequenceNumber;
	}

	public final CredentialEntry copy() {
		final CredentialEntry instance;
		(instance = new CredentialEntry()).principal = this.principal.copy();
		instance.realm = this.realm;
		instance.flags = this.flags;
		instance.time = new KerberosTime(this.time.value);
		instance.sequenceNumber = this.sequenceNumber;
		return instance;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
