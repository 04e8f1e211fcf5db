package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A field of a Kerberos SEQUENCE: its context tag number and the value inside.
 */
public class AsnElement extends AsnTaggedObject {
	public AsnElement(int tagNo, ASN1Encodable obj) {
		super(tagNo, obj);
	}

	/** The value inside the tag; a SEQUENCE comes as an AsnConstructed. */
	public final Object getObject() {
		org.bouncycastle.asn1.ASN1Primitive base = getExplicitBaseObject().toASN1Primitive();
		if (base instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new AsnConstructed((org.bouncycastle.asn1.ASN1Sequence) base);
		}
		return base;
	}
}
