package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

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

	/** The tagged value that the DER bytes hold; an OCTET STRING inside comes as an OctetString. */
	public static DerTaggedObject fromByteArray(byte[] data) throws IOException {
		AsnElement e = AsnElementParser.parse(ASN1Primitive.fromByteArray(data));
		ASN1Primitive base = e.getExplicitBaseObject().toASN1Primitive();
		return new DerTaggedObject(e.tagNo, base instanceof ASN1OctetString ? OctetString.getInstance(base) : base);
	}
}
