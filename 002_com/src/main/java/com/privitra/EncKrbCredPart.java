/*
 * Builds the DER bytes of an encrypted credential part. Each non-null KrbCredInfo entry becomes a
 * SEQUENCE of context-tagged fields, and all entries are joined into one SEQUENCE under context
 * tag 0. That is wrapped in a SEQUENCE inside an application-class tag whose number is
 * messageType. Only encoding is provided, and encode reads only ticketInfo and messageType.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.type.KerberosMessageType;

public final class EncKrbCredPart {
	/**
	 * Becomes the tag number of the outer application tag; encode casts it to byte.
	 */
	private int messageType = KerberosMessageType.KRB_CRED_ENC_PART.getValue();
	private KrbCredInfo[] ticketInfo = null;
	private Integer nonce = null;
	private Integer timestamp = null;
	
	/**
	 * The array reference is kept as passed, so later changes to its entries show up in encode's
	 * output.
	 */
	public EncKrbCredPart(KrbCredInfo[] ticketInfo) throws ChannelException, IOException {
		this.ticketInfo = ticketInfo;
	}
	
	public final byte[] encode() throws IOException, ChannelException {
		DerWriter fields = new DerWriter();
		{	
			// A null or empty array omits context tag 0 entirely, leaving an empty SEQUENCE under
			// the application tag.
			if ((this.ticketInfo != null) && (this.ticketInfo.length > 0)) {
				DerWriter combinedWriter = new DerWriter();
				for (int i = 0; i < this.ticketInfo.length; i++) {
					// Null entries are skipped, so the number of encoded entries can be smaller
					// than the array length.
					if (this.ticketInfo[i] != null) {
						KrbCredInfo info = this.ticketInfo[i];
						DerWriter entryFields = new DerWriter();
						{
							// Every field is optional: a null field is left out along with its
							// tag. Tags are written in ascending order, using numbers 0-3 and 5-9.
							if (info.key != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
									info.key.encode());
							}
							
							if (info.clientRealm != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)1),
									info.clientRealm.encode());
							}
							
							if (info.clientName != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)2),
									info.clientName.toAsn1().encode());
							}
							
							if (info.flags != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)3),
									info.flags.encode());
							}
							
							if (info.fromTime != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)5),
									info.fromTime.toDer());
							}
							
							if (info.tillTime != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)6),
									info.tillTime.toDer());
							}
							
							if (info.renewTime != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)7),
									info.renewTime.toDer());
							}
							
							if (info.serverRealm != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)8),
									info.serverRealm.encode());
							}
							
							if (info.serverName != null) {
								entryFields.writeTaggedBytes(
									DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)9),
									info.serverName.toAsn1().encode());
							}
						}
						
						// Wraps this entry's fields in a universal SEQUENCE (0x30) and appends its
						// bytes to combinedWriter, so all entries form one contiguous run.
						DerWriter entrySequence = new DerWriter();
						entrySequence.writeTagged(/*tag*/(byte)0x30, entryFields);
						combinedWriter.write(entrySequence.toByteArray());
					}
				}
				
				DerWriter entriesSequence = new DerWriter();
				entriesSequence.writeTagged(/*tag*/(byte)0x30, combinedWriter);
				// Context tag 0 (class 0x80, constructed) holds the SEQUENCE OF entries.
				fields.writeTagged(
					DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
					entriesSequence);
			}
		}
		
		DerWriter sequence = new DerWriter();
		sequence.writeTagged(/*tag*/(byte)0x30, fields);
		
		DerWriter writer = new DerWriter();
		// Class 0x40 is the application class; the tag number is messageType.
		writer.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x40, /*isConstructed*/true, /*tagValue*/(byte)this.messageType),
			sequence);
		
		return writer.toByteArray();
	}
}
