/*
 * Builds one instance of every counter block, bounds, pair and spare type in its constructor.
 * Users of a DecoderState therefore find each object field non-null from the start, and mode
 * starts at 0.
 */
package com.privitra;

/**
 * DecoderState groups the counter blocks, rectangle bounds and other state objects
 * created together for decoding.
 */
public final class DecoderState {

	public int mode = 0;
	public BasicCounters basicCounters = null;
	public CounterBase counterBase = null;
	public CounterWithScratch bufferState = null;
	public ExtendedCounterBase extCounters = null;
	public ChannelCounters sessionState = null;
	public Bounds rect = null;
	public ResetCounters resetCounters = null;
	public ResetExtendedCounters extResetCounters = null;
	public BufferCounter bufferExt = null;
	public IntPair pair = null;

	/**
	 * Every field gets a new object, so separate DecoderState instances share no counters or
	 * bounds.
	 */
	public DecoderState() {
		this.basicCounters = new BasicCounters();
		this.counterBase = new CounterBase();
		this.bufferState = new CounterWithScratch();
		this.extCounters = new ExtendedCounterBase();
		this.sessionState = new ChannelCounters();
		this.rect = new Bounds();
		this.resetCounters = new ResetCounters();
		this.extResetCounters = new ResetExtendedCounters();
		this.bufferExt = new BufferCounter();
		this.pair = new IntPair();
		new SpareFour();
	}

}
