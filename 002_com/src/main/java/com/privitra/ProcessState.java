package com.privitra;

import java.lang.management.ManagementFactory;

/**
 * State of the running gateway process.
 */
public final class ProcessState {
	/**
	 * When the process started, ms since epoch.
	 */
	public static final long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();

	private ProcessState() {
	}
}
