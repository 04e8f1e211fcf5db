/*
 * Holds a package-private byte array and nothing else. encode yields null and decode ignores its
 * input, so the array changes only by direct assignment from code in the same package.
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Filled directly by MethodData; clone throws if octets was never set.
 */
public final class OctetStringValue implements Encodable {
	byte[] octets;

	public OctetStringValue() {
		super();
	}

	@Override
	public final Object clone() {
		final OctetStringValue copy;
		(copy = new OctetStringValue()).octets = this.octets.clone();
		return copy;
	}

	@Override
	public final byte[] encode() throws IOException {
		return null;
	}

	@Override
	public final void decode(final ASN1Sequence asn1Sequence) throws IOException {
	}
}
