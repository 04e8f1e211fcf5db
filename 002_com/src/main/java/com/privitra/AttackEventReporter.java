/*
 * Turns an attack event map into a monitor notification by reading three keys and passing them,
 * with the event time, to Sessions.sendAttackEventToMonitor.
 */
package com.privitra;

import com.privitra.gateway.plugin.Sessions;

import java.util.Map;
import java.util.logging.Logger;

public class AttackEventReporter implements AttackEventListener {

	private static final Logger log = Logger.getLogger(AttackEventReporter.class.getName());
	
	public final void reportAttack(Map<String, String> data, long time) {
		
		String username = data.get("errMsg");
		String ip = data.get("clientIP");
		String gateway = data.get("reqPath");
		
		// Events without an errMsg entry are dropped without notice, while a missing clientIP or
		// reqPath still goes through as null.
		if (username != null) {
			Sessions.sendAttackEventToMonitor(username, ip, gateway, time);
		}
		
	}
	
}
