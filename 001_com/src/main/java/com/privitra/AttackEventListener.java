package com.privitra;

import java.util.Map;

/**
 * Listens for suspicious attack events.
 */
public interface AttackEventListener {

	
	/**
	 * Invoked when a malicious event detected in a HTTP session.
	 * @param details Details such as clientIP, errorMessage(command line)
	 * @param time event time
	 */
	void onAttackEvent(Map<String, String> details, long time);
}
