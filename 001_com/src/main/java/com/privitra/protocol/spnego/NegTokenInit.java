package com.privitra.protocol.spnego;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.BERTags;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * The first SPNEGO token (RFC 4178 4.2.1) in its GSS-API wrapper (RFC 2743 3.1): the offered
 * mechanisms and the first token of the preferred one.
 */
public class NegTokenInit {

	public static final ASN1ObjectIdentifier SPNEGO = new ASN1ObjectIdentifier("1.3.6.1.5.5.2");

	private final List<ASN1ObjectIdentifier> mechTypes = new ArrayList<>();
	private byte[] mechToken;

	public void addMechType(ASN1ObjectIdentifier oid) {
		mechTypes.add(oid);
	}

	public void setMechToken(byte[] mechToken) {
		this.mechToken = mechToken;
	}

	public void serialize(DataView buf) throws IOException {
		ASN1EncodableVector types = new ASN1EncodableVector();
		for (ASN1ObjectIdentifier oid : mechTypes) {
			types.add(oid);
		}
		ASN1EncodableVector init = new ASN1EncodableVector();
		init.add(new DERTaggedObject(true, 0, new DERSequence(types)));
		if (mechToken != null) {
			init.add(new DERTaggedObject(true, 2, new DEROctetString(mechToken)));
		}
		ASN1EncodableVector gss = new ASN1EncodableVector();
		gss.add(SPNEGO);
		gss.add(new DERTaggedObject(true, 0, new DERSequence(init)));
		buf.writeRawBytes(new DERTaggedObject(false, BERTags.APPLICATION, 0, new DERSequence(gss)).getEncoded());
	}
}
