package com.privitra;

public final class SessionState {

	public ClipboardEntry data;
	public Object lock = new Object();
	public boolean ready;
	
}
