package com.privitra;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * INTEGER of the Kerberos structures (Int32, UInt32, Microseconds).
 */
public class AsnInteger extends ASN1Integer {
	public AsnInteger(long value) {
		super(value);
	}

	public AsnInteger(BigInteger value) {
		super(value);
	}

	/** From an INTEGER or a field holding one under an explicit tag. */
	public static AsnInteger getInstance(Object o) {
		if (o instanceof AsnInteger) {
			return (AsnInteger) o;
		}
		return new AsnInteger(ASN1Integer.getInstance(AsnElementParser.unwrap(o)).getValue());
	}
}
