package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A PA-DATA value that can be copied and converted to and from DER: the PaDataValue of the
 * decoders that read BouncyCastle's ASN1Sequence.
 */
public interface Encodable extends PaDataValue {
	Object clone();

	byte[] encode() throws IOException;

	void decode(ASN1Sequence sequence) throws IOException;

	/** The same from a sequence of the other ASN.1 layer. */
	default void decode(Asn1Sequence sequence) throws IOException {
		decode(ASN1Sequence.getInstance(sequence.getEncoded().content));
	}
}
