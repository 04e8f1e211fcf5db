/*
 * Keeps a process-wide, thread-safe map from name to chunked writer. Looking up an unknown name
 * returns null, and removing one does nothing.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkedWriterRegistry {
	private static Map<String, ChunkedStreamWriter> registry = new ConcurrentHashMap<String, ChunkedStreamWriter>();

	public static ChunkedStreamWriter lookup(String name) {
		return registry.get(name);
	}
	
	public static void remove(String name) {
		registry.remove(name);
	}
}
