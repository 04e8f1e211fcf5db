/*
 * Keeps one static map from resource names to handler classes, seeded with EVENT and CHUNK and
 * extended through register, which refuses a name that is already present. getHandler takes the
 * name from the first path segment of a request URI, while getMonitorHandler takes it as given.
 * Both create a new instance on each call, or return null when nothing is registered under the
 * name.
 */
package com.privitra.http.handler;

import com.privitra.AttackEventListener;
import com.privitra.ChunkedStreamHandler;
import com.privitra.EventStreamHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps resource names to handler classes.
 *
 */
public class HttpHandlerManager {
	private static Map<String,Class> handlers=new HashMap<String, Class>();
	
	public static final String EVENT="EVENT";
	public static final String CHUNK="CHUNK";
	
	public static final String MONITOR = "MONITOR";
	static{
		handlers.put(EVENT, EventStreamHandler.class);
		handlers.put(CHUNK, ChunkedStreamHandler.class);
	}
	
	/*
	 * For GET service
	 */
	public static HttpHandlerInterface getHandler(String req) throws InstantiationException, IllegalAccessException{
		// Index 0 is taken to be the leading '/', and a second '/' is skipped too, so req needs at
		// least two characters. For example, "/EVENT/x" ends at the next '/' and "/CHUNK?id=1"
		// ends at '?', and both give the bare name.
		int begin=1;
		if(req.charAt(begin)=='/'){
			begin++;
		}
		int end=req.indexOf('/',begin);
		if(end<0){
			end=req.indexOf('?',begin);
		}
		if(end<0){
			end=req.length();
		}
		
		String path=req.substring(begin,end);
		Class cls = handlers.get(path);
		if(cls !=null){
			try{
				return (HttpHandlerInterface)cls.newInstance();
			}catch(Exception e) {
				// Any construction or cast failure is rethrown as InstantiationException, carrying
				// only the message.
				throw new InstantiationException(e.getMessage());
			}
		}
		
		return null;
	}
	
	public static AttackEventListener getMonitorHandler(String name) throws InstantiationException, IllegalAccessException{
		Class c=handlers.get(name);
		if(null !=c){
			try{
				return (AttackEventListener)(c.newInstance());
			}catch(Exception e) {
				throw new InstantiationException(e.getMessage());
			}
		}
		return null;
	}
	
	/*
	 * Register a new handler class under the given resource name.
	 */
	public static void register(String resource, Class handlerCls){
		Class c=handlers.get(resource);
		if(c !=null){
			throw new RuntimeException(resource +" handler has been registed by " +c.getName());
		}
		handlers.put(resource, handlerCls);
	}
	
	
	
}
