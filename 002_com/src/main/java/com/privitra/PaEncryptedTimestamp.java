package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * PA-ENC-TIMESTAMP (padata type 2): the client's time as EncryptedData.
 */
public final class PaEncryptedTimestamp implements Encodable {
	public EncryptedData encryptedData = new EncryptedData();

	@Override
	public final Object clone() {
		PaEncryptedTimestamp copy = new PaEncryptedTimestamp();
		copy.encryptedData = (EncryptedData) encryptedData.clone();
		return copy;
	}

	@Override
	public final byte[] encode() throws IOException {
		return encryptedData.encode();
	}

	@Override
	public final void decode(ASN1Sequence sequence) throws IOException {
		encryptedData.decode(sequence);
	}
}
