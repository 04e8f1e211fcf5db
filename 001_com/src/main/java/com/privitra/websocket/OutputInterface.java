package com.privitra.websocket;

import java.io.IOException;

/**
 * The client side of a session: what a handler writes goes to the browser through it.
 */
public interface OutputInterface {

	/** Sends a text message. */
	void send(String text) throws IOException;

	/** Sends binary data (text for clients that don't support binary). */
	void send(byte[] data, int offset, int len) throws IOException;

	/** Shows a message to the user. */
	void sendMessage(Message msg) throws IOException;

	/** Closes the connection; code and reason may be null. */
	void close(Integer code, String reason);

	boolean supportBinary();

	long lastReceivedTime();

	long lastSentTime();

	/** True while open and its writer (if any) runs. */
	boolean isHealthy();

	/** True when nothing waits to be written. */
	boolean isEmpty();

	boolean isUsingThread();

	/** From now on, writes go through a queue and a writer thread. */
	void useThread();
}
