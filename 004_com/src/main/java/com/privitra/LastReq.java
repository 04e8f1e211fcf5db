/*
 * Collects last-request entries, each a pair of type and time, into a private list. parse descends
 * three levels: an outer sequence of sequences, each holding sequences of tagged elements, where
 * [0] gives an INTEGER type and [1] a GeneralizedTime. Entries are appended, so calling parse
 * twice accumulates both results.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class LastReq {
	private List<LastReqEntry> entries;

	public LastReq() {
		super();
		this.entries = new ArrayList<LastReqEntry>();
	}

	public final void parse(final ASN1Sequence sequence) throws IOException {
		Enumeration objects;
		ASN1Sequence sequence2;
		Enumeration objects2;
		for(objects = sequence.getObjects(); objects.hasMoreElements(); ) {
			for(objects2 = (sequence2 = DLSequence.getInstance(objects.nextElement())).getObjects(); objects2.hasMoreElements(); ) {
				// -1 marks "type not yet seen". An element lacking either [0] or [1] is dropped,
				// and so is one whose real type is -1.
				int n = -1;
				KerberosTime kerberosTime = null;
				final Enumeration objects3;
				for(objects3 = DLSequence.getInstance(objects2.nextElement()).getObjects(); objects3.hasMoreElements(); ) {
					ASN1TaggedObject taggedObject;
					// Tags other than 0 and 1 are skipped silently; if a tag repeats, the later
					// value wins.
					switch((taggedObject = DERTaggedObject.getInstance(objects3.nextElement())).getTagNo()) {
					case 0:
						n = ASN1Integer.getInstance(taggedObject, true).getValue().intValue();
						break;
					case 1:
						kerberosTime = new KerberosTime(ASN1GeneralizedTime.getInstance(taggedObject, true).getTimeString());
						break;
					}
				}
				if(n != -1 && kerberosTime != null) {
					final LastReqEntry lastReqEntry = new LastReqEntry(n, kerberosTime);
					this.entries.add(lastReqEntry);
				}
			}
		}
	}

}
