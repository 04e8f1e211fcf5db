package com.privitra.websocket.ssh;

/**
 * A message digest as the SSH helpers use it.
 */
public interface HashInterface {
	int getBlockSize();
	void init() throws Exception;
	void update(byte[] foo, int s, int l) throws Exception;
	byte[] digest() throws Exception;
}
