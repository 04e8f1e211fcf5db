package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * PA-ETYPE-INFO2 (padata type 19): SEQUENCE OF EtypeInfo2Entry, in the KDC's order of preference.
 */
public final class EtypeInfo2 implements Encodable {
	EtypeInfo2Entry[] entries = new EtypeInfo2Entry[0];

	@Override
	public final Object clone() {
		EtypeInfo2 copy = new EtypeInfo2();
		copy.entries = new EtypeInfo2Entry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			copy.entries[i] = new EtypeInfo2Entry(entries[i].encryptionType, entries[i].salt);
		}
		return copy;
	}

	@Override
	public final byte[] encode() throws IOException {
		ASN1EncodableVector list = new ASN1EncodableVector();
		for (EtypeInfo2Entry entry : entries) {
			list.add(entry.toAsn1());
		}
		return new DERSequence(list).getEncoded();
	}

	@Override
	public final void decode(ASN1Sequence sequence) throws IOException {
		List<EtypeInfo2Entry> list = new ArrayList<>();
		Enumeration elements = sequence.getObjects();
		while (elements.hasMoreElements()) {
			list.add(EtypeInfo2Entry.parse(elements.nextElement()));
		}
		entries = list.toArray(new EtypeInfo2Entry[0]);
	}
}
