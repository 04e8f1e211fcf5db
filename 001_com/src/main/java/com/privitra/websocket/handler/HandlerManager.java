/*
 * Keeps two static registries, one mapping names to handler classes and one mapping protocol ids
 * to channel classes, and creates a new instance by reflection on every lookup. A URI lookup
 * strips the leading slash or slashes and the query to get a name, tries the built-in map first
 * and falls back to the shared handlerLoader, passing it the full URI. Both maps are plain
 * HashMaps shared by all callers.
 */
package com.privitra.websocket.handler;

import com.privitra.HandlerLoader;
import com.privitra.ServerAssignmentHandler;
import com.privitra.WebChannel;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {

	public static HandlerLoader handlerLoader;
	
	private static Map<String, Class> handlers = new HashMap<String, Class>();
	
	private static Map<String, Class> channels = new HashMap<String, Class>();
	static {
		handlers.put("ECHO", EchoHandler.class);
	}
	
	public static HandlerInterface getHandler(String uri) throws InstantiationException, IllegalAccessException {
		// Example: "/ECHO?x=1" gives start 1, '?' at index 5, name "ECHO"; "//ECHO" gives start 2.
		// A URI shorter than two characters makes charAt(1) throw.
		int start = 1;
		
		if(uri.charAt(start) == '/')
			++start;
		
		int i;
		
		String name = (i = uri.indexOf('?')) > 0 ? uri.substring(start, i) : uri.substring(start);
		
		HandlerInterface handler = null;
		Class hc;
		
		if((hc = handlers.get(name)) != null) {
			handler = (HandlerInterface) hc.newInstance();			
		}else if(handlerLoader != null) {
			handler = handlerLoader.getHandler(uri);			
		}
		
		if(handler == null)
		   throw new InstantiationException("No handler for " + uri);
		
	   return handler;
	}
	
	/**
	 * Only the handlers map is searched, never the loader, and the class found must implement
	 * ServerAssignmentHandler or the cast throws.
	 */
	public static ServerAssignmentHandler getHandlerByName(String name) throws InstantiationException, IllegalAccessException {
					
		ServerAssignmentHandler handler = null;
		Class hc;
		
		if((hc = handlers.get(name)) != null) {
			handler = (ServerAssignmentHandler) hc.newInstance();			
		}
		
		if(handler == null)
		   throw new InstantiationException("No handler for " + name);
		
	   return handler;
	}
	
	/**
	 * A second registration under the same name throws and names the class already registered, so
	 * the built-in ECHO entry cannot be replaced.
	 */
	public static void register(String channel, Class handler) {
		Class c;
		if((c = handlers.get(channel)) != null)
			throw new RuntimeException(channel + " handler has been registed by " + c.getName());
		handlers.put(channel, handler);
	}
	
	/**
	 * register channel
	 * @param pid  protocol id
	 * @param channel
	 */
	public static void registerChannel(String pid, Class channel) {
		// Unlike register, a later call for the same pid replaces the earlier class without
		// complaint.
		channels.put(pid, channel);		
	}
	
	/**
	 * An unknown pid yields null rather than an exception, unlike getHandler.
	 */
	public static WebChannel getChannel(String pid) throws InstantiationException, IllegalAccessException {
		Class c;
		if((c = channels.get(pid)) != null) {
			return (WebChannel) c.newInstance();
		}
		return null;
	}
		
}
