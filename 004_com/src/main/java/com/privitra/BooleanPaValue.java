/*
 * Holds one boolean PA-DATA value and writes it as a SEQUENCE containing a constructed context tag
 * [0] that wraps a DER BOOLEAN. decode ignores its input, so an instance that MethodData creates
 * for padata-type 128 keeps whatever value its constructor gave it.
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

public final class BooleanPaValue implements Encodable {
	private Boolean value;

	public BooleanPaValue() {
		super();
	}

	/**
	 * The byte argument is never read: this constructor always stores true, while the no-argument
	 * one leaves the value null.
	 */
	public BooleanPaValue(final byte b) {
		super();
		this.value = Boolean.TRUE;
	}

	@Override
	public final Object clone() {
		final BooleanPaValue none;
		(none = new BooleanPaValue()).value = this.value.booleanValue();
		return none;
	}

	@Override
	public final byte[] encode() throws IOException {
		final DerOutputStream out = new DerOutputStream();
		final DerOutputStream derOutputStream = new DerOutputStream();
		// Unboxing needs a non-null value, so encode (and clone) throw NullPointerException on an
		// instance made with the no-argument constructor.
		final boolean b = this.value;
		// DER BOOLEAN: tag, length 1, value
		derOutputStream.write(1);
		derOutputStream.putLength(1);
		if(b) {
			derOutputStream.write(255);
		} else {
			derOutputStream.write(0);
		}
		// Class bits 0x80 plus the constructed flag give tag 0xA0, which wraps the whole BOOLEAN
		// TLV. A true value then comes out as 30 05 A0 03 01 01 FF after the SEQUENCE wrap below.
		out.putTagged(DerValue.createTag((byte) -128, true, (byte) 0), derOutputStream);
		final DerOutputStream sequenceOut = new DerOutputStream();
		sequenceOut.putTagged((byte) 48, out);
		return sequenceOut.toByteArray();
	}

	@Override
	public final void decode(final ASN1Sequence asn1Sequence) throws IOException {
	}
}
