/*
 * Holds byte arrays by integer id in one static ConcurrentHashMap shared by all threads; a null id
 * or null data makes putData throw NullPointerException.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CursorCache {
    private static Map<Integer, byte[]> cache = new ConcurrentHashMap<>();

    public static byte[] getData(Integer id) {
        return cache.get(id);
    }

    public static void putData(Integer id, byte[] data) {
        cache.put(id, data);
    }

    public static boolean hasData(Integer id) {
        return cache.containsKey(id);
    }
}
