package com.privitra;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A decoded SEQUENCE of the Kerberos decoders; see AsnConstructedObject.
 */
public class AsnSequence extends AsnConstructedObject {
	public AsnSequence(ASN1Sequence sequence) {
		super(sequence);
	}

	/** From a SEQUENCE, DER bytes, or a tagged field (then its elements are what the tag holds). */
	public static AsnSequence getInstance(Object o) {
		if (o instanceof AsnSequence) {
			return (AsnSequence) o;
		}
		return new AsnSequence(AsnElementParser.constructed(o));
	}
}
