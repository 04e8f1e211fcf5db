package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A context-tagged field of a Kerberos SEQUENCE as the PA-DATA and ETYPE-INFO decoders read it;
 * TaggedObjectFactory makes it.
 */
public class Asn1TaggedObject extends AsnElement {
	public Asn1TaggedObject(int tagNo, ASN1Encodable obj) {
		super(tagNo, obj);
	}
}
