/*
 * Declares a lookup that returns a handler instance for a class name.
 */
package com.privitra;

import com.privitra.websocket.handler.HandlerInterface;

public interface HandlerLoader {
    HandlerInterface getHandler(String className) throws InstantiationException, IllegalAccessException;
}
