/*
 * Holds four public int counters that start at zero with either constructor.
 */
package com.privitra;

public final class Counters {
	public int first;
	public int second;
	public int third;
	public int fourth;

	public Counters(byte input) {
		first = 0;
		second = 0;
		third = 0;
		fourth = 0;
	}

	public Counters() {
		
	}
}
