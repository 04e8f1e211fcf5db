/*
 * Encodes and decodes an SPNEGO negTokenResp. encode writes the state, supported mechanism,
 * response token and MIC as context tags 0-3 in a SEQUENCE under context tag 1. decode walks those
 * tags back into the fields: it splits the response token into an OID and inner bytes, and decodes
 * both the inner bytes and the MIC through NegoTokenContainer. getPaKeyInfo and getSessionKey
 * delegate to the response token, whose session key exists only after its decodeEncApRepPart has
 * run.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.messages.cssp.NegState;
import net.renvatec.kerberos.type.KerberosMessageType;
import net.renvatec.utils.DataView;

public final class NegTokenResp {
	public NegTokenResp() {}
	
	/**
	 * supportedMech starts null, so encode omits tag 1 for objects built here.
	 */
	public NegTokenResp(NegState state, KerberosSspToken responseToken, byte[] mechListMic) {
		this.state = state;
		this.supportedMech = null;
		this.responseToken = responseToken;
		this.mechListMic = mechListMic;
	}
	
	public NegState state;
	public String supportedMech;
	public KerberosSspToken responseToken;
	public byte[] mechListMic;
	public NegoTokenContainer negToken;
	
	public final byte[] encode() throws IOException, ChannelException {
		DerWriter negTokenInit = new DerWriter();
		DerWriter constructor = new DerWriter();
		
		// Tag 0 is written even when state is null, in which case it wraps an empty body.
		if (this.state != null) {
			negTokenInit.writeEnumerated(this.state.getValue());
		}
		
		constructor.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			negTokenInit);
		
		if (this.supportedMech != null) {
			ObjectId oid = new ObjectId(this.supportedMech);
			constructor.writeTaggedBytes(
				DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)1),
				oid.encode());
		}
		
		if (this.responseToken != null) {
			DerWriter constructor2 = new DerWriter();
			// The response token's own encoding is wrapped as an OCTET STRING inside tag 2.
			constructor2.writeOctetString(this.responseToken.encode());
			constructor.writeTagged(
				DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)2),
				constructor2);
		}
		
		// An empty MIC array is omitted, just like a null one.
		if ((this.mechListMic != null) && (this.mechListMic.length > 0)) {
			DerWriter constructor3 = new DerWriter();
			constructor3.writeOctetString(this.mechListMic);
			constructor.writeTagged(
				DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)3),
				constructor3);
		}
		
		DerWriter negTokenResp = new DerWriter();
		negTokenResp.writeTagged(/*tag*/(byte)0x30, constructor);
		
		DerWriter writer = new DerWriter();
		// The outer context tag 1 marks the whole element as a negTokenResp.
		writer.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)1),
			negTokenResp);
		
		return writer.toByteArray();
	}
	
	public final void decode(byte[] negTokenRespBytes) throws IOException, ChannelException {
		DataView token = new DataView(negTokenRespBytes);
		// The outer tag and length are read only to advance the view; the looked-up message type
		// is discarded.
		KerberosMessageType.fromValue(AsciiCodec.readTag(token));
		AsciiCodec.readLength(token);
		
		AsnSequence seq = (AsnSequence) AsnSequence.parse(token.getAvailableBytes());
		Enumeration e = seq.elements();
		
		while (e.hasMoreElements()) {
			Object el = e.nextElement();
			TaggedElement element = TagReader.read(el);
			
			switch (element.tagNo) {
			case 0:
				NegState state = NegState.fromValue(AsnEnumerated.fromTagged(element).getValue().intValue());
				this.state = state;
				break;
			case 1:
				String oid = ObjectId.fromTagged(element).value;
				this.supportedMech = oid;
				break;
			case 2:
			{
				OctetString octetString = OctetString.fromTagged(element);
				byte[] responseTokenBytes = octetString.octets;
				this.responseToken = new KerberosSspToken();
				// The token bytes hold an application-tagged element whose contents must start
				// with tag 6 (OBJECT IDENTIFIER); any other tag throws IOException.
				ApplicationElement applicationTag = (ApplicationElement) ApplicationElement.parse(responseTokenBytes);
				DataView subToken = new DataView(applicationTag.getContents());
				int tagClass = AsciiCodec.readTag(subToken);
				int tokenLen = AsciiCodec.readLength(subToken);
				if (tagClass != 6) {
					throw new IOException("Bad format of responseToken");
				}
				
				// len2 covers the OID's tag, length and value: the header size plus the content
				// length. For example, a 2-byte header and a 9-byte OID give 11. Rewinding to 0
				// lets ObjectId.parse see the full TLV.
				int len2 = subToken.getPosition() + tokenLen;
				subToken.setPosition(0);
				this.responseToken.ticket = (ObjectId) ObjectId.parse(subToken.getBytes(len2)); 
				this.responseToken.authenticator = subToken.getAvailableBytes();
				
				// decode NegoTokenContainer
				KerberosSspToken tmpResponseToken = this.responseToken;
				int len = (tmpResponseToken.authenticator != null) ? tmpResponseToken.authenticator.length : 0;
				// An inner container is decoded only when bytes remain after the OID; decode2
				// throws ChannelException for a KRB_ERROR type.
				if (len > 0) {
					tmpResponseToken.token = new NegoTokenContainer();
					tmpResponseToken.token.decode2(tmpResponseToken.authenticator);
				}
			}
				break;
			case 3:
			{
				OctetString octetString = OctetString.fromTagged(element);
				byte[] mechListMic = octetString.octets;
				this.mechListMic = mechListMic;
				
				// Decode NegoTokenContainer
				this.negToken = new NegoTokenContainer();
				// The MIC bytes are also decoded as a container, so a MIC that starts with the
				// KRB_ERROR type also throws here.
				this.negToken.decode2(mechListMic);
			}
				break;
			}
		}
	}
	
	public final PaKeyInfo getPaKeyInfo() {
		KerberosSspToken responseToken = this.responseToken;
		return (responseToken != null) ? responseToken.getPaKeyInfo() : null;
	}
	
	public final KeyData getSessionKey() {
		KerberosSspToken responseToken = this.responseToken;
		return (responseToken != null) ? responseToken.getSubKey() : null;
	}
}
