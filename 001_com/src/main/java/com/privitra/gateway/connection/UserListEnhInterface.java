package com.privitra.gateway.connection;

import com.privitra.websocket.handler.HandlerInterface;

/**
 * User list whose sign-in can take a shared secret and show messages (challenges) to the client.
 */
public interface UserListEnhInterface extends UserListInterface {

	public User getUserByName(String name, String password, String secret, HandlerInterface handler);
}
