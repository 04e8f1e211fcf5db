package com.privitra;

import org.bouncycastle.asn1.ASN1BitString;

/**
 * The octets of a BIT STRING field (TicketFlags, KDCOptions).
 */
public final class AsnBitString {
	private final byte[] bytes;

	private AsnBitString(byte[] bytes) {
		this.bytes = bytes;
	}

	/** From a BIT STRING, or a field holding one under an explicit tag. */
	public static AsnBitString getInstance(Object o) {
		return new AsnBitString(ASN1BitString.getInstance(AsnElementParser.unwrap(o)).getBytes());
	}

	public final byte[] getBytes() {
		return bytes;
	}
}
