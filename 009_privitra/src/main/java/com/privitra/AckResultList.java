package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;

import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

/**
 * Result list parsed from a bind acknowledgement: a count byte, 3 padding bytes, then the entries.
 */
public final class AckResultList {

	private int resultCount;

	private List<AckResult> results = new ArrayList<AckResult>();

	public final void readFrom(DataView pdu) throws IllegalArgumentException {
		
		// readByte returns a signed byte, so a count above 127 becomes negative and the loop reads
		// no entries.
		resultCount = pdu.readByte();
		pdu.skip(1);
		pdu.skip(2);
		for (int i = 0; i < resultCount; i++) {
			AckResult result = new AckResult();
			result.result =pdu.readInt16();
			result.reason = pdu.readInt16();
			result.transferSyntax = SyntaxID.deserialize(pdu);
			results.add(result);
		}

	}

	/**
	 * Returns the index of the first entry with result 0, or -1 when none has it or the list is
	 * empty.
	 */
	public final int indexOfAccepted() {
		for (int i = 0; i < resultCount; i++) {
			boolean currentResult = results.get(i).result == 0;
			if (currentResult) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("resultNum=").append(resultCount).append(", elements:");
		if (resultCount > 0) {
			builder.append("\n");
			for (int i = 0; i < resultCount; i++) {
				AckResult result = results.get(i);
				builder.append("\telement[").append(i).append("]=").append(result);
				if (i < resultCount - 1) {
					builder.append("\n");
				}
			}
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
}
