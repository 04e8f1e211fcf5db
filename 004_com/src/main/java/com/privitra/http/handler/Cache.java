/*
 * Process-wide static store from integer ids to byte arrays. ConcurrentHashMap rejects null ids
 * and null data with an exception.
 */
package com.privitra.http.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

	private static Map<Integer, byte[]> items = new ConcurrentHashMap<Integer, byte[]>();

	public static byte[] getCursor(Integer id) {
		return items.get(id);
	}

	public static void putCursor(Integer id, byte[] data) {
		items.put(id, data);
	}

	public static boolean hasCursor(Integer id) {
		return items.containsKey(id);
	}
}
