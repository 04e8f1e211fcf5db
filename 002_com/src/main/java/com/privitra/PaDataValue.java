package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A padata value that can be cloned, encoded to bytes and decoded from a sequence.
 */
public abstract interface PaDataValue
{
	public abstract Object clone();

	public abstract byte[] encode() throws IOException;

	public abstract void decode(Asn1Sequence sequence) throws IOException;

	/** The same from a BouncyCastle SEQUENCE, as the PA-DATA parsers read it. */
	public default void decode(ASN1Sequence sequence) throws IOException {
		decode((Asn1Sequence) Asn1Object.readElement(new DerByteArrayInput(sequence.getEncoded())));
	}
}
