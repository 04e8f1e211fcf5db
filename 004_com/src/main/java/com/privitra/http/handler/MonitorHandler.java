/*
 * Forwards attack events, with their message, client IP, request path and time, to
 * Sessions.sendAttackEventToMonitor. Any other event type is only logged as a warning.
 */
package com.privitra.http.handler;

import com.privitra.gateway.plugin.Sessions;

import java.util.Map;
import java.util.logging.Logger;

public class MonitorHandler implements HttpMonitorHandlerInterface {

	private final static Logger logger = Logger.getLogger(MonitorHandler.class.getName());

	@Override
	public void record(int eventType,Map<String,String> attributes, long when_ms) {
		switch (eventType) {
			case HttpMonitorHandlerInterface.EVENT_TYPE_ATTACK:
				String errMsg = attributes.get(HttpMonitorHandlerInterface.ATTR_NAME_ERROR_MSG);
				String clientIP = attributes.get(HttpMonitorHandlerInterface.ATTR_NAME_CLIENT_IP);
				String reqPath = attributes.get(HttpMonitorHandlerInterface.ATTR_NAME_REQ_PATH);
				// An attack event without an error message is dropped without logging. clientIP
				// and reqPath are forwarded even when they are null.
				if(errMsg != null){
					Sessions.sendAttackEventToMonitor(errMsg, clientIP, reqPath, when_ms);
				}
				break;
			default:
				logger.warning("unknown event type of http monitoring: "+eventType);
				break;
		}
	}
}
