package com.privitra.websocket.ssh;

/**
 * Source of random bytes for packet padding.
 */
public interface Random {
	void fill(byte[] foo, int start, int len);
}
