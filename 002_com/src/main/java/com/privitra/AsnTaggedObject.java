package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * An explicitly context-tagged DER value with its tag number at hand.
 */
public class AsnTaggedObject extends DERTaggedObject {
	public final int tagNo;
	public final int tag;

	public AsnTaggedObject(int tagNo, ASN1Encodable obj) {
		super(tagNo, obj);
		this.tagNo = tagNo;
		this.tag = tagNo;
	}

	/** The value inside the tag; a SEQUENCE comes as an AsnConstructed. */
	public final Object getObject() {
		ASN1Primitive base = getExplicitBaseObject().toASN1Primitive();
		if (base instanceof ASN1Sequence) {
			return new AsnConstructed((ASN1Sequence) base);
		}
		return base;
	}
}
