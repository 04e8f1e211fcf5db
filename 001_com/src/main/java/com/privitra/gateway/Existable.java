package com.privitra.gateway;

/**
 * Something that runs until it is told to exit (when the gateway stops).
 */
public interface Existable {

	void exit();
}
