package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;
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
}
