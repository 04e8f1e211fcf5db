package com.privitra;

/**
 * ResetCounters extends BasicCounters and overrides reset() by delegating to it.
 */
public final class ResetCounters extends BasicCounters {

    /** Resets all counter fields (first, second, third, fourth) back to zero. */
    @Override
    public final void reset() {
        // Only delegates; this class adds no fields of its own to clear.
        super.reset();
    }

}
