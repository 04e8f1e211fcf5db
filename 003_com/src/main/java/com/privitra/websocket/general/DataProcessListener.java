package com.privitra.websocket.general;

/**
 * Told when a data processor's session is about to connect and when the processor closes.
 */
public interface DataProcessListener {
	void beforeConnect();

	void onClose();
}
