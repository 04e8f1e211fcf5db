package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * PA-ETYPE-INFO2 (padata type 19) as 004's PA-DATA list reads it: the entries of an EtypeInfo2.
 */
public final class EncKeyList implements Encodable {
	private EtypeInfo2 info = new EtypeInfo2();
	EncKey[] entries = new EncKey[0];

	private void setInfo(EtypeInfo2 info) {
		this.info = info;
		this.entries = new EncKey[info.entries.length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new EncKey(info.entries[i].encryptionType, info.entries[i].salt);
		}
	}

	@Override
	public final Object clone() {
		EncKeyList copy = new EncKeyList();
		copy.setInfo((EtypeInfo2) info.clone());
		return copy;
	}

	@Override
	public final byte[] encode() throws IOException {
		return info.encode();
	}

	@Override
	public final void decode(ASN1Sequence sequence) throws IOException {
		EtypeInfo2 decoded = new EtypeInfo2();
		decoded.decode(sequence);
		setInfo(decoded);
	}
}
