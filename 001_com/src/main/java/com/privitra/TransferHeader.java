/*
 * Plain holder for one transfer's sizes, position counters, flags and labels.
 */
package com.privitra;

public final class TransferHeader
{
	public long totalSize;
	public long timestamp;
	public boolean enabled;
	public int flagBits;
	public String name;
	public String label;
	public int sequence;
	public int capacity;
	public int priority;
	public int offset;
	public int consumed;
	boolean active;

	public final boolean hasBit4()
	{
		return (this.flagBits & 0x10) != 0;
	}


	/**
	 * The window is the part not yet consumed, but never less than 65536. For example, a totalSize
	 * of 100000 with 50000 consumed gives 65536.
	 */
	public final long getWindowSize()
	{
		return Math.max(65536, this.totalSize - this.consumed);
	}
}
