/*
 * Declares one method, release(), taking no arguments and returning nothing.
 */
package com.privitra;

public interface PortHandler {
	public void release();
}
