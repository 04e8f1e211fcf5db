package com.privitra;

/**
 * The text of a GeneralizedTime field, as the KRB-ERROR decoder reads it; see AsnText.
 */
public final class GeneralizedTime {
	private final String time;

	private GeneralizedTime(String time) {
		this.time = time;
	}

	/** From a time value or a field holding one under an explicit tag. */
	public static GeneralizedTime getInstance(Object o) {
		return new GeneralizedTime(AsnText.getInstance(o).getString());
	}

	public final String getTimeString() {
		return time;
	}
}
