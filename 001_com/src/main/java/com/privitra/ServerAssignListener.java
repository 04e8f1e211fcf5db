/*
 * Callback for being told that a server has been assigned.
 */
package com.privitra;

public interface ServerAssignListener {
	void serverAssigned();
}
