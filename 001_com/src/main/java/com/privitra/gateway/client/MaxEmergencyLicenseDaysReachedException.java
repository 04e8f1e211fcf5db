package com.privitra.gateway.client;

import com.privitra.websocket.Message;

/**
 * Thrown when the days the emergency licence may be used are over.
 */
public class MaxEmergencyLicenseDaysReachedException extends ClientException {

	private static final long serialVersionUID = 1L;

	public MaxEmergencyLicenseDaysReachedException() {
		super("Maximum days of emergency license is reached.", Message.ERROR_EMERGENCY_LICENSE_DAYS);
	}
}
