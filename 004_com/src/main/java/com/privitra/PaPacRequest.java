/*
 * Carries an opaque byte array as a PA-DATA value. encode tags the bytes with primitive context
 * [0] and wraps them in a SEQUENCE, so three bytes give 30 05 80 03 followed by those bytes. An
 * empty array encodes to zero bytes, and decode ignores its input.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;

public final class PaPacRequest implements Encodable {
	private byte[] value;

	public PaPacRequest() {
		super();
	}

	public PaPacRequest(final byte[] value) {
		super();
		// The array is kept by reference; clone is the only place that copies it.
		this.value = value;
	}

	@Override
	public final Object clone() {
		final PaPacRequest request;
		(request = new PaPacRequest()).value = Arrays.copyOf(this.value, this.value.length);
		return request;
	}

	@Override
	public final byte[] encode() throws IOException {
		// A null value fails here with NullPointerException, as does clone, so the no-argument
		// constructor needs a later assignment.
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
