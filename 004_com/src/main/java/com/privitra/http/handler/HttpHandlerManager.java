/*
 * Keeps a static registry that maps the first path segment of a request to a handler class, and
 * builds a fresh instance on every lookup. register refuses a key that is already taken. Once a
 * dispatch class is set, each handler returned by getHandler is wrapped in a new instance of that
 * class. getMonitorHandler uses the same map without wrapping.
 */
package com.privitra.http.handler;

import com.privitra.ChunkHandler;
import com.privitra.DispatchHandler;
import com.privitra.EventHandler;
import com.privitra.HttpMonitorHandler;

import java.util.HashMap;
import java.util.Map;

public class HttpHandlerManager {
	
	private static Map<String, Class> handlers = new HashMap<String, Class>();

	public static final String EVENT = "EVENT";
	public static final String CHUNK = "CHUNK";
	public static final String MONITOR = "MONITOR";
	
	static {
		handlers.put(EVENT, EventHandler.class);
		handlers.put(CHUNK, ChunkHandler.class);
	}

	private static Class<? extends DispatchHandler> dispatch = null;

	public static HttpHandlerInterface getHandler(String path) throws InstantiationException, IllegalAccessException {
		int pos = 1;
		// Skips one leading character, and a second '/' if present, so "/EVENT/x" and
		// "//EVENT?y=1" both give the key "EVENT". The path must therefore have at least two
		// characters.
		if (path.charAt(1) == '/') {
			pos++;
		}

		// The segment ends at the next '/', otherwise at the next '?', otherwise at the end of the
		// path. Keys are matched case-sensitively.
		int end = path.indexOf('/', pos);
		if (end < 0) {
			end = path.indexOf('?', pos);
		}
		if (end < 0) {
			end = path.length();
		}
		String sign = path.substring(pos, end);
		Class klass = handlers.get(sign);
		if (klass != null) {
			try {
				HttpHandlerInterface hi = (HttpHandlerInterface) klass.newInstance();
				if (dispatch == null) {
					return hi; // not forward
				}
				DispatchHandler dispatchHandler = dispatch.newInstance();
				dispatchHandler.setHandler(hi);
				return dispatchHandler;
			} catch (Exception e) {
				// Any failure, including a registered class that does not implement the interface,
				// is reported as an InstantiationException that carries only the original message.
				throw new InstantiationException(e.getMessage());
			}
		}
		// An unknown key gives null rather than an exception.
		return null;
	}

	public static HttpMonitorHandler getMonitorHandler(String sign) throws InstantiationException, IllegalAccessException {
		Class klass = handlers.get(sign);
		if (klass != null) {
			try {
				HttpMonitorHandler hi = (HttpMonitorHandler) klass.newInstance();
				return hi;
			} catch (Exception e) {
				throw new InstantiationException(e.getMessage());
			}
		}
		return null;
	}

	public static void register(String sign, Class klass) {
		Class pre = handlers.get(sign);
		if (pre != null) {
			throw new RuntimeException(sign + " handler has been registed by " + pre.getName());
		}
		handlers.put(sign, klass);
	}

	public static <T extends DispatchHandler> void setDispatchHandler(Class<T> klass) {
		// Passing null turns wrapping off again.
		dispatch = klass;
	}
}
