package com.privitra;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

/**
 * A DER SEQUENCE built by the Kerberos encoders.
 */
public class DerSequence extends DERSequence {
	public DerSequence(ASN1EncodableVector elements) {
		super(elements);
	}

	public final byte[] encode() throws java.io.IOException {
		return getEncoded();
	}
}
