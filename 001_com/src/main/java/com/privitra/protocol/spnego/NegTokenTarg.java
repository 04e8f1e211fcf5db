package com.privitra.protocol.spnego;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * The SPNEGO response token (negTokenResp, RFC 4178 4.2.2): [1] SEQUENCE of the optional negResult,
 * supportedMech, responseToken and mechListMIC.
 */
public class NegTokenTarg {

	private BigInteger negResult;
	private ASN1ObjectIdentifier supportedMech;
	private byte[] responseToken;
	private byte[] mechListMic;

	public static NegTokenTarg deserialize(byte[] raw) throws IOException {
		ASN1Primitive p = ASN1Primitive.fromByteArray(raw);
		if (!(p instanceof ASN1TaggedObject) || ((ASN1TaggedObject) p).getTagNo() != 1) {
			throw new IOException("Not an SPNEGO negTokenResp");
		}
		ASN1Sequence seq = ASN1Sequence.getInstance((ASN1TaggedObject) p, true);
		NegTokenTarg t = new NegTokenTarg();
		for (int i = 0; i < seq.size(); i++) {
			ASN1TaggedObject f = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			switch (f.getTagNo()) {
			case 0:
				t.negResult = ASN1Enumerated.getInstance(f, true).getValue();
				break;
			case 1:
				t.supportedMech = ASN1ObjectIdentifier.getInstance(f, true);
				break;
			case 2:
				t.responseToken = ASN1OctetString.getInstance(f, true).getOctets();
				break;
			case 3:
				t.mechListMic = ASN1OctetString.getInstance(f, true).getOctets();
				break;
			default:
				break;
			}
		}
		return t;
	}

	public void serialize(DataView buf) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (negResult != null) {
			v.add(new DERTaggedObject(true, 0, new ASN1Enumerated(negResult)));
		}
		if (supportedMech != null) {
			v.add(new DERTaggedObject(true, 1, supportedMech));
		}
		if (responseToken != null) {
			v.add(new DERTaggedObject(true, 2, new DEROctetString(responseToken)));
		}
		if (mechListMic != null) {
			v.add(new DERTaggedObject(true, 3, new DEROctetString(mechListMic)));
		}
		buf.writeRawBytes(new DERTaggedObject(true, 1, new DERSequence(v)).getEncoded());
	}

	public BigInteger getNegResult() {
		return negResult;
	}

	public void setNegResult(BigInteger negResult) {
		this.negResult = negResult;
	}

	public byte[] getResponseToken() {
		return responseToken;
	}

	public void setResponseToken(byte[] responseToken) {
		this.responseToken = responseToken;
	}
}
