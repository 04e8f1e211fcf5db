package com.privitra.gateway.plugin;

/**
 * Told when a remote application starts and closes.
 */
public interface RemoteAppInterface {

	/** exe holds the program, its arguments and its working directory; they may be changed. */
	void beforeExecute(String[] exe, String sessionId);

	void onClose(String exe, String args, String sessionId);
}
