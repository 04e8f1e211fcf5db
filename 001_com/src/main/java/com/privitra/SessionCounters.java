package com.privitra;

/**
 * Counters of the gateway's sessions that a monitor may watch; a counter left null is not kept.
 */
public final class SessionCounters {

	/**
	 * A value the gateway reports as it changes.
	 */
	public interface Counter {
		void update(long value);
	}

	/** Number of licences in use, updated when a session is added. */
	public static Counter licenseUsage;

	private SessionCounters() {
	}
}
