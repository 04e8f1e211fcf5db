/*
 * Reads a KRB-ERROR body into private fields by walking its SEQUENCE and switching on each
 * element's context tag number, from 0 to 12, in the order the elements appear. When a realm
 * arrives before its principal name, it is attached to that name. The e-data octets are parsed a
 * second time as a list of PA-DATA entries through PaEncTypeData. Callers read the result through
 * getErrorCode and the public errorText and errorData fields.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.internal.KrbErrorCode;
import net.renvatec.kerberos.type.KerberosMessageType;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

/**
 * Kerberos5.KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *         pvno            [0] INTEGER (5),
 *         msg-type        [1] INTEGER (30),
 *         ctime           [2] KerberosTime OPTIONAL,
 *         cusec           [3] Microseconds OPTIONAL,
 *         stime           [4] KerberosTime,
 *         susec           [5] Microseconds,
 *         error-code      [6] Int32,
 *         crealm          [7] Realm OPTIONAL,
 *         cname           [8] PrincipalName OPTIONAL,
 *         realm           [9] Realm -- service realm --,
 *         sname           [10] PrincipalName -- service name --,
 *         e-text          [11] KerberosString OPTIONAL,
 *         e-data          [12] OCTET STRING OPTIONAL,
 *         ...
 * }
 */
public final class KrbErrorMessage extends KerberosMessage {
	/**
	 * Sets msgType from the KRB_ERROR enum; parse overwrites it with whatever the data carries in
	 * tag 1.
	 */
	public KrbErrorMessage() {
		super(KerberosMessageType.KRB_ERROR.getValue());
	}

	private KerberosTime clientTime;
	private int clientUsec;
	private KerberosTime serverTime;
	private int serverUsec;
	private int errorCode;
	private Realm clientRealm;
	private PrincipalName clientName;
	private Realm serverRealm;
	private PrincipalName serverName;
	public String errorText;
	public PaEncTypeData errorData;

	/**
	 * Converts the stored int on each call; before parse has read tag 6, the stored code is 0.
	 */
	public final KrbErrorCode getErrorCode() {
		return KrbErrorCode.fromValue(this.errorCode);
	}

	@Override
	public final void parse(final byte[] data) throws KerberosException, IOException {
		ASN1TaggedObject taggedObject;
		// The first object read must be a plain SEQUENCE, because the cast here rejects anything
		// else, including an APPLICATION-tagged wrapper. Bytes after that first object are never
		// read.
		final Enumeration objects = ((DLSequence) new ASN1InputStream(data).readObject()).getObjects();
		int msgTagNo;
		while(objects.hasMoreElements()) {
			// Each element must be a tagged object. Every field is read with the explicit flag set
			// to false, and a tag that appears twice keeps the later value.
			switch(msgTagNo = (taggedObject = DERTaggedObject.getInstance(objects.nextElement())).getTagNo()) {
			case 0:
				this.pvno = ASN1Integer.getInstance(taggedObject, false).getValue().intValue();
				break;
			case 1:
				this.msgType = ASN1Integer.getInstance(taggedObject, false).getValue().intValue();
				break;
			case 2:
				this.clientTime = new KerberosTime(ASN1GeneralizedTime.getInstance(taggedObject, false).getTimeString());
				break;
			case 3:
				this.clientUsec = ASN1Integer.getInstance(taggedObject, false).getValue().intValue();
				break;
			case 4:
				this.serverTime = new KerberosTime(ASN1GeneralizedTime.getInstance(taggedObject, false).getTimeString());
				break;
			case 5:
				this.serverUsec = ASN1Integer.getInstance(taggedObject, false).getValue().intValue();
				break;
			case 6:
				this.errorCode = ASN1Integer.getInstance(taggedObject, false).getValue().intValue();
				break;
			case 7:
				this.clientRealm = new Realm(DERGeneralString.getInstance(taggedObject, false).toString());
				break;
			case 8:
				ASN1Sequence someSequence = DLSequence.getInstance(taggedObject, false);
				(this.clientName = new PrincipalName()).decode(someSequence);
				// The realm is only attached when tag 7 was already parsed. If the realm comes
				// after the name, or is absent, clientName keeps whatever realm
				// PrincipalName.decode gave it.
				if(this.clientRealm != null) {
					this.clientName.realm = this.clientRealm;
				}
				break;
			case 9:
				this.serverRealm = new Realm(DERGeneralString.getInstance(taggedObject, false).toString());
				break;
			case 10:
				someSequence = DLSequence.getInstance(taggedObject, false);
				(this.serverName = new PrincipalName()).decode(someSequence);
				// The same ordering rule applies here: the service realm from tag 9 reaches
				// serverName only when tag 9 precedes tag 10.
				if(this.serverRealm != null) {
					this.serverName.realm = this.serverRealm;
				}
				break;
			case 11:
				this.errorText = DERGeneralString.getInstance(taggedObject, false).toString();
				break;
			case 12:
				PaEncTypeData errorData;
				(errorData = new PaEncTypeData()).parse((DLSequence) DLSequence.fromByteArray(DEROctetString.getInstance(taggedObject, false).getOctets()));
				this.errorData = errorData;
				break;
			default:
				// A tag above 12 stops parsing with an unchecked exception rather than
				// KerberosException. Fields filled from earlier elements remain set on this
				// object.
				throw new RuntimeException("Unknown errMsgTagNo: " + msgTagNo);
			}
		}
	}
}
