/*
 * Callback that returns answers to authentication prompts raised for a destination.
 */
package com.privitra.websocket.ssh;

public interface AuthCallbackInterface {
	public String[] onAuth(String destination,String name, String instruction, String[] prompt, boolean[] echo);
}
