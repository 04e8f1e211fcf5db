package com.privitra;

/**
 * CounterWithScratch extends {@link CounterBase} by adding an 8-byte scratch buffer that is
 * replaced with a zeroed one on every reset.
 */
public class CounterWithScratch extends CounterBase {
    /** Scratch buffer, allocated in the constructor. */
    ScratchBuffer scratch = null;

    /** Allocates the scratch buffer up front. */
	public CounterWithScratch() {
		this.scratch = new ScratchBuffer();
	}

    /** Clears the scratch buffer after the base counters have been reset. */
	@Override
	public void reset() {
		// A new array replaces the old one, so anything still holding the old bytes keeps their
		// contents.
		super.reset();
        /* Replace the scratch bytes with a fresh zeroed array. */
		this.scratch.data = new byte[8];
	}
}
