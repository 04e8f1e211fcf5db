/*
 * Sends mouse and keyboard input to a session; the constants are bit values combined in the flags
 * argument, and KEY_PRESS is 0, so a press sets no bits.
 */
package com.privitra.gateway.client;

/**
 * Interface for input abstraction.
 *
 */
public interface InputInterface {
	int KEY_PRESS = 0x0000,
		KEY_RELEASE = 0xC000,

		PTRFLAGS_BUTTON1 = 0x1000,
		PTRFLAGS_BUTTON2 = 0x2000,
		PTRFLAGS_BUTTON3 = 0x4000,
		PTRFLAGS_DOWN = 0x8000,
		PTRFLAGS_MOVE=0x0800;

	void sendMouse(int flags, int x, int y);

	void sendScancode(int flag, int scancode);

	void sendUnicode(int unicode);

	void sendKeyboardSynchronize(boolean scroll, boolean num, boolean cap, int kana);

}
