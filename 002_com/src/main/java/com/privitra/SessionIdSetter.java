package com.privitra;

/**
 * Receives a user session id through its single setter method.
 */
public interface SessionIdSetter {
	void setUserSessionId(String sessionId);
}
