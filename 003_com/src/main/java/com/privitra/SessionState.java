package com.privitra;

public final class SessionState {

	public SessionInfo2 data;
	public Object lock = new Object();
	public boolean ready;
	
}
