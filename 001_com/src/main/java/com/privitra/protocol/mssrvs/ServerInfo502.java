/*
 * Reads a server-info structure made only of fixed numbers: after 4-byte alignment, eighteen
 * 32-bit values in a fixed order, 72 bytes in all. It has no string references and therefore no
 * trailing data. The first thirteen values are kept as longs; the last five are narrowed to int.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

public class ServerInfo502 implements ServerInfo {
	private long sessopens;
	private long sessvcs;
	private long opensearch;
	private long sizreqbuf;
	private long initworkitems;
	private long maxworkitems;
	private long rawworkitems;
	private long irpstacksize;
	private long maxrawbuflen;
	private long sessusers;
	private long sessconns;
	private long maxpagedmemoryusage;
	private long maxnonpagedmemoryusage;
	private int enablesoftcompat;
	private int enableforcedlogoff;
	private int timesource;
	private int acceptdownlevelapis;
	private int lmannounce;

	@Override
	public void deserialize(DataView reader) {
		// Aligning first ensures that the 72 bytes start on a 4-byte boundary whatever was read
		// before.
		reader.alignRead(4);
		// The read order defines the field mapping; inserting or reordering a read shifts every
		// later field by 4 bytes.
		sessopens = reader.readInt32();
		sessvcs = reader.readInt32();
		opensearch = reader.readInt32();
		sizreqbuf = reader.readInt32();
		initworkitems = reader.readInt32();
		maxworkitems = reader.readInt32();
		rawworkitems = reader.readInt32();
		irpstacksize = reader.readInt32();
		maxrawbuflen = reader.readInt32();
		sessusers = reader.readInt32();
		sessconns = reader.readInt32();
		maxpagedmemoryusage = reader.readInt32();
		maxnonpagedmemoryusage = reader.readInt32();
		// From here on the values are cast to int, so a value above Integer.MAX_VALUE becomes
		// negative.
		enablesoftcompat = (int)reader.readInt32();
		enableforcedlogoff = (int)reader.readInt32();
		timesource = (int)reader.readInt32();
		acceptdownlevelapis = (int)reader.readInt32();
		// lmannounce is the last value read; the reader then sits just past the structure.
		lmannounce = (int)reader.readInt32();
	}

	public long getSessopens() {
		return sessopens;
	}

	public long getSessvcs() {
		return sessvcs;
	}

	public long getOpensearch() {
		return opensearch;
	}

	public long getSizreqbuf() {
		return sizreqbuf;
	}

	public long getInitworkitems() {
		return initworkitems;
	}

	public long getMaxworkitems() {
		return maxworkitems;
	}

	public long getRawworkitems() {
		return rawworkitems;
	}

	public long getIrpstacksize() {
		return irpstacksize;
	}

	public long getMaxrawbuflen() {
		return maxrawbuflen;
	}

	public long getSessusers() {
		return sessusers;
	}

	public long getSessconns() {
		return sessconns;
	}

	public long getMaxpagedmemoryusage() {
		return maxpagedmemoryusage;
	}

	public long getMaxnonpagedmemoryusage() {
		return maxnonpagedmemoryusage;
	}

	public int getEnablesoftcompat() {
		return enablesoftcompat;
	}

	public int getEnableforcedlogoff() {
		return enableforcedlogoff;
	}

	public int getTimesource() {
		return timesource;
	}

	public int getAcceptdownlevelapis() {
		return acceptdownlevelapis;
	}

	public int getLmannounce() {
		return lmannounce;
	}
}
