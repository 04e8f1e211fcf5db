package com.privitra;

/**
 * ExtendedCounterBase expands {@link CounterBase} with two more slots that are
 * also zeroed on reset.
 */
public class ExtendedCounterBase extends CounterBase {
    
    int extraFirst = 0;
    
    int extraSecond = 0;

	/**
	 * The base counters are cleared first, then the two extra slots.
	 */
	@Override
	public void reset() {
		super.reset();
		this.extraFirst = 0;
		this.extraSecond = 0;
	}

}
