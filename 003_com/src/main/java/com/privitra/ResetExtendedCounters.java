package com.privitra;

/**
 * ResetExtendedCounters is a subclass of {@link ExtendedCounterBase} whose reset() delegates to it.
 */
public final class ResetExtendedCounters extends ExtendedCounterBase {

    @Override
    public final void reset() {
        // Only delegates; this class adds no fields of its own to clear.
        super.reset();
    }

}
