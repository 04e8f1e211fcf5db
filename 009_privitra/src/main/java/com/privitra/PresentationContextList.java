package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;

import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one context per transfer syntax, each pairing the shared abstract syntax with that single
 * syntax.
 */
public final class PresentationContextList {

	private final int contextCount;
	private final List<PresentationContextItem> contexts = new ArrayList<PresentationContextItem>();

	public PresentationContextList(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes) {
		contextCount = transferSyntaxes.size();
		int i = 0;
		for (SyntaxID transferSyntax : transferSyntaxes) {
			List<SyntaxID> currentTransferSyntax = new ArrayList<SyntaxID>();
			currentTransferSyntax.add(transferSyntax);
			// Context ids count up from 0 in the list's order.
			PresentationContextItem item = new PresentationContextItem(i++, abstractSyntax, currentTransferSyntax);
			contexts.add(item);
		}
	}

	public final void writeTo(DataView pdu) throws IllegalArgumentException {
		
		// The count is written as one byte, so more than 255 contexts would wrap around.
		pdu.writeByte((byte) contextCount);
		// One reserved byte and two reserved bytes follow, padding the count to 4 bytes; getSize
		// counts them as 1 + 3.
		pdu.writeReserved(1);
		pdu.writeReserved(2);

		for (int i = 0; i < contexts.size(); i++) {
			PresentationContextItem context = contexts.get(i);
			pdu.writeInt16(context.index);
			pdu.writeByte((byte) context.transferCount);
			pdu.writeReservedByte();
			context.abstractSyntax.serialize(pdu);
			for (int j = 0; j < context.transferSyntaxes.size(); j++) {
				context.transferSyntaxes.get(j).serialize(pdu);
			}
		}
	}
	/**
	 * 上下文列表大小
	 */
	public final int getSize() {
		int size = 0;
		size += 1;
		size += 3;

		for (int i = 0; i < contexts.size(); i++) {
			PresentationContextItem context = contexts.get(i);
			// Per context: 2-byte id, 1-byte count, 1 reserved byte, the abstract syntax, then
			// each transfer syntax.
			size += (2 + 1 + 1 + (context.abstractSyntax != null ? SyntaxID.getLength() : 0))
					+ (context.transferCount * SyntaxID.getLength());
		}
		return size;
	}
}
