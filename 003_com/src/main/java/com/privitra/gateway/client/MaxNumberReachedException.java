package com.privitra.gateway.client;

/**
 * Thrown when the licensed concurrent session limit is reached.
 */
public class MaxNumberReachedException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaxNumberReachedException(){
		super("Maximum number of concurrent users is reached.");
	}
}
