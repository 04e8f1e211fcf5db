/*
 * Holds one process-wide concurrent map from integer keys to image bytes, created at class load.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *Cache for cursors
 *
 */
public final class CursorImageCache
{
	public static Map<Integer, byte[]> cache;
	
	static{
		cache=new ConcurrentHashMap<Integer, byte[]>();
	}
}
