/*
 * A checked exception that carries only a message, with no cause or error code.
 */
package com.privitra;

public final class KerberosException extends Exception {
	public KerberosException(final String message) {
		super(message);
	}
}
