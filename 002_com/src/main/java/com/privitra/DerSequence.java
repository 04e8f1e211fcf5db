package com.privitra;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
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

	/** The SEQUENCE that the DER bytes hold. */
	public static DerSequence fromByteArray(byte[] data) throws java.io.IOException {
		ASN1EncodableVector elements = new ASN1EncodableVector();
		elements.addAll(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data)).toArray());
		return new DerSequence(elements);
	}
}
