package com.privitra;

/**
* Basic block of four counters that can be reset to zero.
*/
public class BasicCounters {
    int first = 0;
    int second = 0;
    int third = 0;
    int fourth = 0;
/**
    * This method reset is  reset.
    *
    * @return none 
    */
    public void reset() {
        first = 0;
        second = 0;
        third = 0;
        fourth = 0;
    }

}
