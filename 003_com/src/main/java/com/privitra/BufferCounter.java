package com.privitra;

/**
 * BufferCounter extends {@link CounterWithScratch} with two additional counters
 * that are also zeroed on reset.
 */
public final class BufferCounter extends CounterWithScratch {

    int extraFirst = 0;

    int extraSecond = 0;

    /**
     * The inherited counters and scratch buffer are cleared first, then the two extra counters.
     */
    @Override
    public final void reset() {
        super.reset();
        this.extraFirst = 0;
        this.extraSecond = 0;
    }

}
