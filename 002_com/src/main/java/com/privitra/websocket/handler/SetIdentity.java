package com.privitra.websocket.handler;

public interface SetIdentity {
	public boolean setIdentity(String identity);
}
