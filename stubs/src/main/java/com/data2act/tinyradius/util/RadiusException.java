// Stand-in for com.data2act.tinyradius.util.RadiusException (a vendor build of TinyRadius).
package com.data2act.tinyradius.util;

public class RadiusException extends Exception {
	private static final long serialVersionUID = 1L;

	public RadiusException(String message, Throwable cause) {
		super(message, cause);
	}
}
