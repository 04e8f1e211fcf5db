package com.privitra;

/**
 * ResetCounters extends Counters2 and overrides reset() by delegating to it.
 */
public final class ResetCounters extends Counters2 {

    /** Resets all counter fields (first, second, third, fourth) back to zero. */
    @Override
    public final void reset() {
        super.reset();
    }

}
