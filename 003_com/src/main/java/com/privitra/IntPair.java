package com.privitra;

/**
* Basic pair of integer values.
*/
public final class IntPair {
    /**
     * Both values start at zero.
     */
    public int first = 0;
    public int second = 0;

}
