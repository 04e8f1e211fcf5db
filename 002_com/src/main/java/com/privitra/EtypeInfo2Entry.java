package com.privitra;

import java.util.Enumeration;

import net.renvatec.kerberos.internal.EncryptionType;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * ETYPE-INFO2-ENTRY (RFC 4120 5.2.7.5): SEQUENCE { etype [0] Int32, salt [1] KerberosString
 * OPTIONAL, s2kparams [2] OCTET STRING OPTIONAL }; s2kparams is not kept.
 */
public final class EtypeInfo2Entry {
	public EncryptionType encryptionType;
	public String salt;

	public EtypeInfo2Entry(EncryptionType encryptionType, String salt) {
		this.encryptionType = encryptionType;
		this.salt = salt;
	}

	/** From the entry's SEQUENCE; an entry without [0] keeps a null encryptionType. */
	public static EtypeInfo2Entry parse(Object sequence) {
		EtypeInfo2Entry entry = new EtypeInfo2Entry(null, null);
		Enumeration fields = AsnSequence.getInstance(sequence).getObjects();
		while (fields.hasMoreElements()) {
			AsnElement field = AsnElementParser.parse(fields.nextElement());
			switch (field.tagNo) {
				case 0:
					entry.encryptionType = EncryptionType.fromValue(AsnInteger.getInstance(field).getValue().intValue());
					break;
				case 1:
					entry.salt = AsnText.getInstance(field).getString();
					break;
				default:
					break;
			}
		}
		return entry;
	}

	final DERSequence toAsn1() {
		ASN1EncodableVector fields = new ASN1EncodableVector();
		fields.add(new DERTaggedObject(0, new ASN1Integer(encryptionType.getValue())));
		if (salt != null) {
			fields.add(new DERTaggedObject(1, new DERGeneralString(salt)));
		}
		return new DERSequence(fields);
	}
}
