package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * KDC-REP of RFC 4120 5.4.2 ([APPLICATION 11] AS-REP, [APPLICATION 13] TGS-REP): the client's
 * realm and name, the ticket as DER, and the encrypted part that the subclasses decrypt.
 */
public abstract class KdcRepBase {
	public final int messageType;
	public Realm clientRealm;
	public PrincipalName clientName;
	public KerberosTicket ticket;
	public EncryptedData encData;

	protected KdcRepBase(int messageType) {
		this.messageType = messageType;
	}

	public final void decode(byte[] data) throws IOException {
		ASN1TaggedObject app = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(data));
		if (app.getTagNo() != messageType) {
			throw new IOException("Expected message type " + messageType + ", got " + app.getTagNo());
		}
		Enumeration fields = AsnSequence.getInstance(app.getExplicitBaseObject()).getObjects();
		while (fields.hasMoreElements()) {
			AsnElement field = AsnElementParser.parse(fields.nextElement());
			switch (field.tagNo) {
				case 3:
					clientRealm = new Realm(AsnText.getInstance(field).getString());
					break;
				case 4:
					clientName = new PrincipalName();
					clientName.decode(AsnConstructed.getInstance(field));
					break;
				case 5:
					ticket = new KerberosTicket(field.getExplicitBaseObject().toASN1Primitive().getEncoded());
					break;
				case 6:
					encData = new EncryptedData();
					encData.decode(AsnSequence.getInstance(field.getExplicitBaseObject()));
					break;
				default:
					break;
			}
		}
	}
}
