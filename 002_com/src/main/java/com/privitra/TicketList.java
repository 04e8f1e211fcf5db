package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TicketList {
	private List<ObjectId> tickets = new ArrayList<ObjectId>();
	private byte[] extraData;
	private byte[] signature;
	
	public TicketList(List<ObjectId> tickets, byte[] extraData) {
		// Stores the caller's list, not a copy; later changes show up in encode, and a null list
		// makes encode throw.
		this.tickets = tickets;
		this.extraData = extraData;
		this.signature = null;
	}
	
	/**
	 * Layout: [0] SEQUENCE of ticket OIDs, then optional [2] OCTET STRING of extraData, all in a
	 * SEQUENCE wrapped in [0]. An empty list still writes an empty SEQUENCE; extraData is written
	 * only when non-empty.
	 */
	public final byte[] encode() throws IOException, ChannelException {
		DerWriter constructor = new DerWriter();
		DerWriter constructor2 = new DerWriter();
		
		List<ObjectId> tickets = this.tickets;
		if (!tickets.isEmpty()) {
			for (ObjectId oid : tickets) {
				constructor.write(oid.encode());
			}
		}
		
		constructor2.writeTagged((byte) 0x30, constructor);
		
		DerWriter ticketList = new DerWriter();
		
		ticketList.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			constructor2);
		
		if ((this.extraData != null) && (this.extraData.length > 0)) {
			DerWriter constructor3 = new DerWriter();
			constructor3.writeOctetString(this.extraData);
			ticketList.writeTagged(
				DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)2),
				constructor3);
		}
		
		DerWriter constructor4 = new DerWriter();
		constructor4.writeTagged(/*tag*/(byte)0x30, ticketList);
		
		DerWriter writer = new DerWriter();
		writer.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			constructor4);
		
		return writer.toByteArray();
	}
}
