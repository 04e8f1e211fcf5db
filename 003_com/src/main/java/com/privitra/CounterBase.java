package com.privitra;

/**
 * CounterBase stores four counter values.
 * The {@link #reset()} helper zeroes all values.
 */
public class CounterBase {
    int first = 0;
    int second = 0;
    int third = 0;
    int fourth = 0;

    /** Resets all counters to 0. */
    public void reset() {
        // Every field returns to its initial value of zero.
        first = 0;
        second = 0;
        third = 0;
        fourth = 0;
    }

}
