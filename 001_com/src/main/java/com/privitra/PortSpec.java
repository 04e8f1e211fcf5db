/*
 * Holds a port specification string together with its length.
 */
package com.privitra;

public class PortSpec {
	public int length;
	public String portSpec;
	
	@Override
	public String toString() {
        return String.format("length=%s, portSpec=%s", length, portSpec);
    }
}
