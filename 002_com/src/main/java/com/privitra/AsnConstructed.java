package com.privitra;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A constructed value (SEQUENCE) of the Kerberos decoders; see AsnConstructedObject.
 */
public class AsnConstructed extends AsnSequence {
	public AsnConstructed(ASN1Sequence sequence) {
		super(sequence);
	}

	public static AsnConstructed getInstance(Object o) {
		if (o instanceof AsnConstructed) {
			return (AsnConstructed) o;
		}
		return new AsnConstructed(AsnElementParser.constructed(o));
	}
}
