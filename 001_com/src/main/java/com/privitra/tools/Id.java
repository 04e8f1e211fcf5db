package com.privitra.tools;

import java.util.UUID;

/**
 * Makes identifiers for sessions and connections.
 */
public final class Id {

	private Id() {
	}

	/** A new random identifier, unique for all practical purposes. */
	public static String getId() {
		return UUID.randomUUID().toString();
	}
}
