/*
 * Callback contract for receiving attack event data along with its timestamp.
 */
package com.privitra;

import java.util.Map;

public interface AttackEventListener {
	
	public void reportAttack(Map<String, String> data, long time);
	
}
