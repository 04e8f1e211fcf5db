package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * The [APPLICATION n] wrapper of a Kerberos message and the value inside it.
 */
public final class AsnApplicationObject {
	public final int tagNo;
	private final ASN1TaggedObject tagged;

	private AsnApplicationObject(ASN1TaggedObject tagged) {
		this.tagged = tagged;
		this.tagNo = tagged.getTagNo();
	}

	public static AsnApplicationObject fromByteArray(byte[] data) throws IOException {
		ASN1Primitive p = ASN1Primitive.fromByteArray(data);
		if (!(p instanceof ASN1TaggedObject) || ((ASN1TaggedObject) p).getTagClass() != BERTags.APPLICATION) {
			throw new IOException("Not an application-tagged message");
		}
		return new AsnApplicationObject((ASN1TaggedObject) p);
	}

	/** The value inside the tag; a SEQUENCE comes as an AsnConstructed. */
	public final Object getObject() {
		ASN1Primitive base = tagged.getExplicitBaseObject().toASN1Primitive();
		if (base instanceof ASN1Sequence) {
			return new AsnConstructed((ASN1Sequence) base);
		}
		return base;
	}
}
