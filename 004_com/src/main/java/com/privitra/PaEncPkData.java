/*
 * Wraps an opaque byte array as a PA-DATA value. encode places the bytes under a primitive context
 * tag [0] inside a SEQUENCE, so {01, 02} becomes 30 04 80 02 01 02. An empty array encodes to zero
 * bytes, and decode does nothing.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;

public final class PaEncPkData implements Encodable {
	private byte[] value;

	public PaEncPkData() {
		super();
	}

	/**
	 * The caller's array is stored without copying, so later changes to it show up in encode.
	 */
	public PaEncPkData(final byte[] value) {
		super();
		this.value = value;
	}

	@Override
	public final Object clone() {
		final PaEncPkData pkData;
		(pkData = new PaEncPkData()).value = Arrays.copyOf(this.value, this.value.length);
		return pkData;
	}

	@Override
	public final byte[] encode() throws IOException {
		if(this.value.length > 0) {
			final DerOutputStream out = new DerOutputStream();
			final DerOutputStream valueOut = new DerOutputStream();
			valueOut.write(this.value);
			out.putTagged(DerValue.createTag((byte) -128, false, (byte) 0), valueOut);
			final DerOutputStream sequenceOut = new DerOutputStream();
			sequenceOut.putTagged((byte) 48, out);
			return sequenceOut.toByteArray();
		}
		return new byte[0];
	}

	@Override
	public final void decode(final ASN1Sequence asn1Sequence) throws IOException {
	}
}
