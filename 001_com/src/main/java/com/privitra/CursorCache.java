/*
 * Process-wide map from cursor key to cursor image bytes; ConcurrentHashMap lets writers and
 * CursorHandler readers use it from different threads without extra locking.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CursorCache {
	private static Map<Integer, byte[]> cache = new ConcurrentHashMap<Integer, byte[]>();

	public static byte[] get(Integer hashCode) {
		return cache.get(hashCode);
	}

	public static void put(Integer hashCode, byte[] bytes) {
		cache.put(hashCode, bytes);
	}

	public static boolean has(Integer hashCode) {
		return cache.containsKey(hashCode);
	}
}
