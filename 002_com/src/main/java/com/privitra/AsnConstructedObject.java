package com.privitra;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * A decoded constructed value (SEQUENCE) whose elements (getObjects) the Kerberos decoders walk.
 */
public class AsnConstructedObject extends DERSequence {
	public AsnConstructedObject(ASN1Sequence sequence) {
		super(sequence.toArray());
	}
}
