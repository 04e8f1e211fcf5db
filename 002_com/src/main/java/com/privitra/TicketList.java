/*
 * Encodes a list of OIDs plus optional extra bytes. The OIDs form a SEQUENCE under context tag 0,
 * the extra data forms an OCTET STRING under context tag 2, and both sit in a SEQUENCE that is
 * wrapped again in context tag 0.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TicketList {
	private List<ObjectId> tickets = new ArrayList<ObjectId>();
	private byte[] extraData;
	private byte[] signature;
	
	/**
	 * The passed list replaces the default empty list, so passing null makes encode throw
	 * NullPointerException.
	 */
	public TicketList(List<ObjectId> tickets, byte[] extraData) {
		this.tickets = tickets;
		this.extraData = extraData;
		this.signature = null;
	}
	
	public final byte[] encode() throws IOException, ChannelException {
		DerWriter oids = new DerWriter();
		DerWriter oidSequence = new DerWriter();
		
		List<ObjectId> tickets = this.tickets;
		if (!tickets.isEmpty()) {
			for (ObjectId oid : tickets) {
				oids.write(oid.encode());
			}
		}
		
		// An empty list still yields an empty SEQUENCE under tag 0.
		oidSequence.writeTagged((byte) 0x30, oids);
		
		DerWriter ticketList = new DerWriter();
		
		ticketList.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			oidSequence);
		
		// Tag 2 is written only when extraData is non-null and non-empty.
		if ((this.extraData != null) && (this.extraData.length > 0)) {
			DerWriter extraOctets = new DerWriter();
			extraOctets.writeOctetString(this.extraData);
			ticketList.writeTagged(
				DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)2),
				extraOctets);
		}
		
		DerWriter sequence = new DerWriter();
		sequence.writeTagged(/*tag*/(byte)0x30, ticketList);
		
		DerWriter writer = new DerWriter();
		writer.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			sequence);
		
		return writer.toByteArray();
	}
}
