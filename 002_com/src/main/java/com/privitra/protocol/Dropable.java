package com.privitra.protocol;

/**
 * A handler that is dropped when its protocol stops, releasing what it holds.
 */
public interface Dropable {
	void drop();
}
