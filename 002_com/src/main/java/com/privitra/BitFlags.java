package com.privitra;

/**
 * The Kerberos bit string under the name that the PA-DATA values use; see KerberosFlags.
 */
public class BitFlags extends KerberosFlags {
	public BitFlags() {
	}

	public BitFlags(byte[] data) {
		super(data);
	}
}
