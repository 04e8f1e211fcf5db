/*
 * Carries opaque bytes as a PA-DATA value: encode places them under primitive context tag [0] in a
 * SEQUENCE, so one byte 07 becomes 30 03 80 01 07. An empty array encodes to zero bytes, and
 * decode does nothing.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;

public final class PaUserData implements Encodable {
	private byte[] value;

	public PaUserData() {
		super();
	}

	public PaUserData(final byte[] value) {
		super();
		// Stored by reference, so the caller must not change the array before encoding.
		this.value = value;
	}

	@Override
	public final Object clone() {
		final PaUserData userData;
		(userData = new PaUserData()).value = Arrays.copyOf(this.value, this.value.length);
		return userData;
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
