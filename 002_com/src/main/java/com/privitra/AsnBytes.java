package com.privitra;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * OCTET STRING of the Kerberos structures.
 */
public class AsnBytes extends DEROctetString {
	public final byte[] bytes;

	public AsnBytes(byte[] bytes) {
		super(bytes);
		this.bytes = bytes;
	}

	/** From an OCTET STRING or a field holding one under an explicit tag. */
	public static AsnBytes getInstance(Object o) {
		if (o instanceof AsnBytes) {
			return (AsnBytes) o;
		}
		return new AsnBytes(ASN1OctetString.getInstance(AsnElementParser.unwrap(o)).getOctets());
	}
}
