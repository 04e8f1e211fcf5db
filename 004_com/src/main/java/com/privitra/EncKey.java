package com.privitra;

import net.renvatec.kerberos.internal.EncryptionType;

/**
 * One ETYPE-INFO2 entry as 004's PA-DATA list reads it; see EtypeInfo2Entry.
 */
public final class EncKey {
	public final EncryptionType etype;
	public final String salt;

	public EncKey(EncryptionType etype, String salt) {
		this.etype = etype;
		this.salt = salt;
	}
}
