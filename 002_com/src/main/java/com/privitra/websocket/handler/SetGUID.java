package com.privitra.websocket.handler;

public interface SetGUID {
	public boolean setGUID(String guid);

}
