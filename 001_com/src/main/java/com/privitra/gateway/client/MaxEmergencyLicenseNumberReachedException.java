package com.privitra.gateway.client;

import com.privitra.websocket.Message;

/**
 * Thrown when the session limit of the emergency licence is reached.
 */
public class MaxEmergencyLicenseNumberReachedException extends ClientException {

	private static final long serialVersionUID = 1L;

	public MaxEmergencyLicenseNumberReachedException(int concurrent) {
		super("Maximum number of emergency license is reached: " + concurrent, Message.ERROR_EMERGENCY_LICENSE_NUMBER);
	}
}
