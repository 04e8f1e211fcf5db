package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A PA-DATA value that can be copied and converted to and from DER.
 */
public interface Encodable {
	Object clone();

	byte[] encode() throws IOException;

	void decode(ASN1Sequence sequence) throws IOException;
}
