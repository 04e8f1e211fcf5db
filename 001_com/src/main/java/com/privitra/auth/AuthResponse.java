package com.privitra.auth;

/**
 * Result of one authentication step: accepted, denied, pending, or waiting for a one-time password.
 * A challenge keeps the state and message needed for the follow-up request.
 */
public class AuthResponse {

	public enum ResponseType {
		ACCEPTED, DENIED, PENDING, OTP_REQ
	}

	private ResponseType type;
	private Object state;
	private String message;
	private String username;
	private String secret;
	private Object returnValue;

	public AuthResponse(ResponseType type) {
		this.type = type;
	}

	public ResponseType getType() {
		return type;
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
