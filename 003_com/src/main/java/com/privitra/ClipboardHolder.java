/*
 * A shared slot for the latest parsed clipboard entry, with a monitor for waiting threads.
 */
package com.privitra;

public final class ClipboardHolder {

	public ClipboardEntry data;
	public Object lock = new Object();
	public boolean ready;
	
}
