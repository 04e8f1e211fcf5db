/*
 * Checked exception that carries only a message string.
 */
package com.privitra;

public final class HandlerException extends Exception {
	public HandlerException(String message) {
		super(message);
	}
}
