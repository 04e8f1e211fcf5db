package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The bits are set directly from the raw octets by MethodData; encode returns null, so it cannot be
 * re-encoded.
 */
public final class BitStringPaValue implements Encodable {
	KerberosFlags bits;

	public BitStringPaValue() {
		super();
		this.bits = new KerberosFlags();
	}

	@Override
	public final Object clone() {
		final BitStringPaValue paValue;
		(paValue = new BitStringPaValue()).bits = (KerberosFlags) this.bits.clone();
		return paValue;
	}

	@Override
	public final byte[] encode() throws IOException {
		return null;
	}

	@Override
	public final void decode(final ASN1Sequence asn1Sequence) throws IOException {
	}

	@Override
	public final String toString() {
		return this.bits.toString();
	}
}
