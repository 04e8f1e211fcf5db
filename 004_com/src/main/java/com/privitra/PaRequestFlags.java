/*
 * Holds a KerberosFlags bit set as a PA-DATA value. setFlag touches only bit 1, clone copies bits
 * 0 to 2 one at a time, and encode wraps the flags' own encoding in a constructed [0] inside a
 * SEQUENCE. decode ignores its input, so instances MethodData makes for type 167 keep their
 * initial bits.
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

public final class PaRequestFlags implements Encodable {
	private KerberosFlags flags;

	public PaRequestFlags() {
		super();
		this.flags = new KerberosFlags();
	}

	public final PaRequestFlags setFlag(final boolean b) {
		this.flags.setBit(1, b);
		return this;
	}

	@Override
	public final Object clone() {
		final PaRequestFlags flags = new PaRequestFlags();
		// Only bits 0, 1 and 2 are carried over; any higher bit set on the original is lost in the
		// copy.
		flags.flags.setBit(0, this.flags.getBit(0));
		flags.setFlag(this.flags.getBit(1));
		flags.flags.setBit(2, this.flags.getBit(2));
		return flags;
	}

	@Override
	public final byte[] encode() throws IOException {
		final byte[] tagged;
		// Each stream is closed by try-with-resources after its bytes are taken, and the tagged
		// bytes feed the SEQUENCE wrap below.
		try(final DerOutputStream out = new DerOutputStream()) {
			out.putTagged(DerValue.createTag((byte) -128, true, (byte) 0), this.flags.encode());
			tagged = out.toByteArray();
		}
		try(final DerOutputStream sequenceOut = new DerOutputStream()) {
			sequenceOut.putTagged((byte) 48, tagged);
			return sequenceOut.toByteArray();
		}
	}

	@Override
	public final void decode(final ASN1Sequence asn1Sequence) throws IOException {
	}

	@Override
	public final String toString() {
		return this.flags.toString();
	}
}
