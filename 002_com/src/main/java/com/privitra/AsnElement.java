package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A field of a Kerberos SEQUENCE: its context tag number and the value inside.
 */
public class AsnElement extends AsnTaggedObject {
	public AsnElement(int tagNo, ASN1Encodable obj) {
		super(tagNo, obj);
	}
}
