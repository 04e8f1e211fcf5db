/*
 * Forwards reported events to the session monitor: it reads the errMsg, clientIP and reqPath
 * entries and passes them with the event time to Sessions.sendAttackEventToMonitor.
 */
package com.privitra;

import com.privitra.gateway.plugin.Sessions;

import java.util.Map;
import java.util.logging.Logger;

public class AttackEventReporter implements AttackEventListener {

	private static final Logger LOG = Logger.getLogger(AttackEventReporter.class.getName());

	@Override
	public final void onAttackEvent(Map<String, String> details, long time) {
		String attacker = details.get("errMsg");
		String clientIP = details.get("clientIP");
		String requestPath = details.get("reqPath");
		// Events without an errMsg entry are dropped, but a missing clientIP or reqPath is passed
		// on as null.
		if (attacker != null) {
			Sessions.sendAttackEventToMonitor(attacker, clientIP, requestPath, time);
		}
	}

}
