package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Explicit context tag [n] around a value, as the Kerberos encoders build and read it.
 */
public class DerTaggedObject extends AsnTaggedObject {
	public DerTaggedObject(int tagNo, ASN1Encodable obj) {
		super(tagNo, obj);
	}

	public static DerTaggedObject getInstance(Object o) {
		if (o instanceof DerTaggedObject) {
			return (DerTaggedObject) o;
		}
		AsnElement e = AsnElementParser.parse(o);
		return new DerTaggedObject(e.tagNo, e.getExplicitBaseObject());
	}
}
