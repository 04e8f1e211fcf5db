package com.privitra.http.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StreamManager {
  private static Map<String, StreamOutputTask> items = new ConcurrentHashMap<String, StreamOutputTask>();
  
  public static void push (String id, StreamOutputTask output) {
    items.put(id, output);
  }
  
  public static StreamOutputTask get(String id) {
    return items.get(id);
  }
  
  public static void remove(String id) {
    items.remove(id);
  }
}
