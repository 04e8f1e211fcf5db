package com.privitra.tools;

/**
 * Called by a TimeoutTimer when its time has run out.
 */
public interface TimeoutCallbackInterface {

	void tiemeoutFired();
}
