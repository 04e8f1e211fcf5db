package com.privitra;

/**
 * A callback for license changes, receiving the session limit and current usage.
 */
public interface LicenseListener {
	
	/**
	 * Called when license info has changed
	 * @param max Maximum concurrent sessions allowed
	 * @param concurrent Concurrent sessions currently running
	 */
	void onLicenseChange(int max, int concurrent);
	
}
