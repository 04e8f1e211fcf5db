package com.privitra;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

/**
 * The text of a string or GeneralizedTime field (KerberosString, Realm, KerberosTime).
 */
public final class AsnText {
	private final String text;

	private AsnText(String text) {
		this.text = text;
	}

	/** From a string or time value, or a field holding one under an explicit tag. */
	public static AsnText getInstance(Object o) {
		ASN1Primitive p = AsnElementParser.unwrap(o);
		if (p instanceof ASN1GeneralizedTime) {
			return new AsnText(((ASN1GeneralizedTime) p).getTimeString());
		}
		if (p instanceof ASN1String) {
			return new AsnText(((ASN1String) p).getString());
		}
		throw new IllegalArgumentException("Not a text value: " + p.getClass().getSimpleName());
	}

	public final String getString() {
		return text;
	}
}
