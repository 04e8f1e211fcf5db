package com.privitra;

import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.DERGeneralString;

/**
 * GeneralString (KerberosString, Realm) of the Kerberos structures.
 */
public class AsnGeneralString extends DERGeneralString {
	public AsnGeneralString(String value) {
		super(value);
	}

	/** From a GeneralString or a field holding one under an explicit tag. */
	public static AsnGeneralString getInstance(Object o) {
		if (o instanceof AsnGeneralString) {
			return (AsnGeneralString) o;
		}
		return new AsnGeneralString(ASN1GeneralString.getInstance(AsnElementParser.unwrap(o)).getString());
	}
}
