package com.privitra;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * Reads the context-tagged fields of the Kerberos structures (RFC 4120 uses explicit tags).
 */
public final class AsnElementParser {
	private AsnElementParser() {
	}

	/** The field as a tagged element. */
	public static AsnElement parse(Object o) {
		if (o instanceof AsnElement) {
			return (AsnElement) o;
		}
		ASN1TaggedObject t = ASN1TaggedObject.getInstance(o);
		return new AsnElement(t.getTagNo(), t.getExplicitBaseObject());
	}

	/**
	 * A constructed value: the SEQUENCE itself, or for a tagged field the list of what the tag
	 * holds (its one explicit value).
	 */
	static ASN1Sequence constructed(Object o) {
		if (o instanceof ASN1TaggedObject) {
			return new DERSequence(((ASN1TaggedObject) o).getExplicitBaseObject());
		}
		return ASN1Sequence.getInstance(unwrap(o));
	}

	/** The value inside an explicitly tagged field, or the value itself when it has no tag. */
	static ASN1Primitive unwrap(Object o) {
		if (o instanceof ASN1TaggedObject) {
			return ((ASN1TaggedObject) o).getExplicitBaseObject().toASN1Primitive();
		}
		if (o instanceof byte[]) {
			try {
				return ASN1Primitive.fromByteArray((byte[]) o);
			} catch (java.io.IOException e) {
				throw new IllegalArgumentException("Bad DER: " + e.getMessage(), e);
			}
		}
		return ((ASN1Encodable) o).toASN1Primitive();
	}
}
