package com.privitra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.renvatec.utils.DataView;

/**
 * A {@code avPairList} is a collection of {@link AvPair} objects.
 */
public final class AvPairList {
	
	/** Contains all pairs */
	List<AvPair> pairs;

	
	String computerName;		// pair id 0x01
	String domainName;		// pair id 0x02
	String dnsDomainName;	// pair id 0x04
	
	/**
	 * Cached answer of hasTimestamp. It is null until first asked, or until readFrom sees a
	 * timestamp pair.
	 */
	private Boolean timestampFlag;
	
	public AvPairList() {
		this(null);
	}
	
	/**
	 * Copies pair references, not the pairs, so addFlags on the copy also changes the original's
	 * flags pair. Pairs with id 0 are dropped, which lets exactly one terminator be appended
	 * later.
	 */
	public AvPairList(AvPairList copyFrom) {
		pairs = new ArrayList<AvPair>();
		if (copyFrom != null) {
			for (AvPair p : copyFrom.pairs) {
				if (p.avId != 0)
					pairs.add(p);
			}
		}
	}


	public final boolean hasTimestamp() {
		// Once cached, pairs added later do not change the answer.
		if (timestampFlag == null)
			timestampFlag = getPair(AvPair.MsvAvTimestamp) != null;
		return timestampFlag;
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Create a list of pairs from the byte sequence read from the specified data view. It is a good idea to make sure
	 * that the data view contains at least 4 bytes upon entry.
	 * 
	 * @param view
	 *            reference to the data view to serialize pairs from
	 */
	public final void readFrom(DataView view) throws UnsupportedEncodingException {
	
		AvPair p;
		// Stops at the first terminator pair, which is not stored. For repeated ids, the name
		// fields keep the last value read.
		while((p = AvPair.read(view)).avId != AvPair.MsvAvEOL) {
			
			pairs.add(p);

			switch(p.avId) {
			case AvPair.MsvAvNbComputerName: // 0x01
				computerName = p.asString();
				break;
			case AvPair.MsvAvNbDomainName:	// 0x02
				domainName = p.asString();
				break;
			case AvPair.MsvAvDnsDomainName:	// 0x04
				dnsDomainName = p.asString();
				break;
			case AvPair.MsvAvTimestamp:		// 0x07
				timestampFlag = true;
				break;
			}
		}
		
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Add an {@link AvPair#MsvAvEOL} pair to this list if, and only if, that special pair does not already exist at the
	 * end of the list.
	 */
	final void addTerminator() {
		// Only the last pair is checked. An empty list gets a terminator, and a second call adds
		// nothing.
		boolean exist = false;
		int size = pairs.size();
		if (size > 0)
			exist = pairs.get(size - 1).avId == AvPair.MsvAvEOL;
		if (!exist)
			pairs.add(AvPair.TERMINATOR);
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Get the first {@link AvPair} with the specified id.
	 * 
	 * @param pairId
	 *            id of the {@link AvPair} to find
	 * 
	 * @return the first found {@link AvPair} or null, if no such {@link AvPair} was found
	 */
	public final AvPair getPair(int pairId) {
		for (AvPair p : pairs)
			if (p.avId == pairId)
				return p;
		return null;
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Update the flags of the first-found {@link AvPair#MsvAvFlags} pair in this list.
	 * 
	 * @param value
	 *            result flags to be set
	 */
	public final void addFlags(byte value) {
		AvPair flags = getPair(AvPair.MsvAvFlags);
		// A new flags value is 4 bytes little-endian with value in the low byte. An existing one
		// is ORed in its first byte only, so bits are never cleared.
		if (flags == null)
			pairs.add(new AvPair(AvPair.MsvAvFlags, new byte[] { value, 0, 0, 0 }));
		else
			flags.avValue[0] |= value;
	}

	// ------------------------------------------------------------------------------------------------

	
}
