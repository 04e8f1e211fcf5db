/*
 * Holds a token made of an object identifier followed by authenticator bytes, and reads results
 * out of the inner NegoTokenContainer that NegTokenResp.decode stores in token. encode places the
 * OID encoding and the authenticator bytes together under application tag 0. getPaKeyInfo returns
 * key info when the container carries a PaPkAsReply. For an ApReply, decodeEncApRepPart decrypts
 * and parses the encrypted part with a session key, and only after that call can getSubKey return
 * the subkey.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.utils.DataView;

public final class KerberosSspToken {
	public KerberosSspToken() {}
	
	public KerberosSspToken(ObjectId ticket, byte[] authenticator) throws IOException {
		this.ticket = ticket;
		this.authenticator = authenticator;
	}
	
	ObjectId ticket;
	byte[] authenticator;
	public NegoTokenContainer token;

	/**
	 * Throws NullPointerException if ticket or authenticator is unset, which is the case after the
	 * no-argument constructor.
	 */
	public final byte[] encode() throws IOException {
		byte[] oid = this.ticket.encode();
		// The view is sized to hold exactly both parts; for example, a 11-byte OID encoding plus
		// 300 authenticator bytes gives 311.
		int len = oid.length + this.authenticator.length;
		DataView tmp = new DataView(len);
		
		tmp.setBytes(oid);
		tmp.setBytes(this.authenticator);
		byte[] content = tmp.copyToByteArray();
		
		DerWriter constructor = new DerWriter();
		// The content is put raw rather than as a nested TLV, so the application tag's body is the
		// OID TLV followed directly by the authenticator.
		constructor.putContent(content);
		
		DerWriter writer = new DerWriter();
		
		writer.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x40, /*isConstructed*/true, /*tagValue*/(byte)0),
			constructor);
		
		return writer.toByteArray();
	}
	
	/**
	 * Returns null unless the container exists and its paData is a PaPkAsReply.
	 */
	public final PaKeyInfo getPaKeyInfo() {
		NegoTokenContainer token = this.token;
		if (token == null) {
			return null;
		}
		
		if ((token.paData != null) && (token.paData instanceof PaPkAsReply)) {
			return ((PaPkAsReply)token.paData).keyInfo;
		}
		return null;
	}

	/**
	 * Returns without change when there is no container, when paData is not an ApReply, or when
	 * encPart is null; otherwise it replaces replyInfo with a freshly parsed one.
	 */
	public final void decodeEncApRepPart(KeyData sessionKey) throws ChannelException, IOException {
		NegoTokenContainer token = this.token;
		if (token == null) {
			return;
		}
		
		if ((token.paData != null) && (token.paData instanceof ApReply)) {
			ApReply apReplyData = (ApReply) token.paData;
			
			if (apReplyData.encPart != null) {
				KeyUsage usage = KeyUsage.AP_REP_ENCPART;
				
				byte[] encPartBuf = Decryptor.decrypt(apReplyData.encPart, sessionKey, usage); 
				apReplyData.replyInfo = new EncApRepPart();
				EncApRepPart replyInfo = apReplyData.replyInfo;
				
				System.out.println("==== EncApRepPart decode() buf len = " + encPartBuf.length);
				
				DataView view = new DataView(encPartBuf);
				
				// Kerberos Application tag class
				AsciiCodec.readTagHeader(view);
				AsciiCodec.readLength(view);
				
				// parse EncApRepPart
				AsnSequence seq = (AsnSequence) AsnSequence.parse(view.getAvailableBytes());
				Enumeration e = seq.elements();
				
				while (e.hasMoreElements()) {
					Object el = e.nextElement();
					TaggedElement element = TagReader.read(el);
					
					// Tags 0-3 fill ctime, cusec, subKey and seqNumber; any other tag number is
					// ignored.
					switch (element.tagNo) {
					case 0:
						String tk = TimeValue.fromTagged(element).getText();
						replyInfo.ctime = new PreAuthList(tk);
						break;
					case 1:
						replyInfo.cusec = AsnInteger.fromTagged(element).getValue().intValue();
						break;
					case 2:
						AsnNode jw = AsnSequence.fromTagged(element);
						{
							replyInfo.subKey = new KeyData();
							replyInfo.subKey.decode(jw);
							System.out.println("==== EncApRepPart subKey type = " + replyInfo.subKey.keyType);
							System.out.println("==== EncApRepPart subKey len = " + replyInfo.subKey.keyValue.length);
						}
						break;
					case 3:
						replyInfo.seqNumber = AsnInteger.fromTagged(element).getValue().intValue();
						System.out.println("==== EncApRepPart seqNum = " + replyInfo.seqNumber);
						break;
					}
				}
			}
		}		
	}

	/**
	 * Returns null until decodeEncApRepPart has set replyInfo on an ApReply container.
	 */
	public final KeyData getSubKey() {
		NegoTokenContainer token = this.token;
		if (token == null) {
			return null;
		}
		
		if ((token.paData != null) && (token.paData instanceof ApReply)) {
			ApReply apReplyData = (ApReply) token.paData;
			if (apReplyData.replyInfo != null) {
				return apReplyData.replyInfo.subKey;
			}
		}
		
		return null;		
	}
}
