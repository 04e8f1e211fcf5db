/*
 * Holds one clipboard payload and a pending flag, plus a lock object created with each instance.
 */
package com.privitra;

public class ClipboardState {

	public Object lock;
	public ClipboardData clipboardData;
	public boolean pending;

	public ClipboardState() {
		this.lock = new Object();
	}

}
