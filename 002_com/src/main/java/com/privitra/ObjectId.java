package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An OBJECT IDENTIFIER (a mechanism OID of SPNEGO and Kerberos) in dotted form.
 */
public final class ObjectId {
	public final String value;

	public ObjectId(String value) {
		this.value = value;
	}

	/** The DER element. */
	public final byte[] encode() throws IOException {
		return new ASN1ObjectIdentifier(value).getEncoded();
	}

	@Override
	public final String toString() {
		return value;
	}
}
