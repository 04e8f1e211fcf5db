/*
 * Static, concurrent lookup and removal of chunked writers by session id; ConcurrentHashMap
 * rejects null ids with NullPointerException.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
	private static Map<String, ChunkedOutputWriter> sessions = new ConcurrentHashMap<>();
	
	public static ChunkedOutputWriter getSession(String id) {		
		return sessions.get(id);
	}
	

	public static void removeSession(String id) {		
		sessions.remove(id);
	}
}
