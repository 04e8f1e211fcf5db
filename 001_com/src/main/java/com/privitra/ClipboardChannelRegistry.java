/*
 * Keeps two separate process-wide tables, a primary and a secondary one, that map a string key to
 * a ClipboardChannel; each table is wrapped so that single calls are synchronized.
 */
package com.privitra;

import java.util.Collections;
import java.util.Map;
import java.util.HashMap;

public final class ClipboardChannelRegistry {
	private static Map<String, ClipboardChannel> primaryHandlers = Collections.synchronizedMap(new HashMap<>());
	private static Map<String, ClipboardChannel> secondaryHandlers = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Registering under a key that is already present replaces the earlier channel, and lookups
	 * return null for keys never registered or already removed.
	 */
	public static void registerPrimary(String key, ClipboardChannel channel) {
		primaryHandlers.put(key, channel);
	}

	public static ClipboardChannel lookupPrimary(String key) {
		return primaryHandlers.get(key);
	}

	public static void unregisterPrimary(String key) {
		primaryHandlers.remove(key);
	}

	public static void registerSecondary(String key, ClipboardChannel channel) {
		secondaryHandlers.put(key, channel);
	}

	public static ClipboardChannel lookupSecondary(String key) {
		return secondaryHandlers.get(key);
	}

	public static void unregisterSecondary(String key) {
		secondaryHandlers.remove(key);
	}
}
