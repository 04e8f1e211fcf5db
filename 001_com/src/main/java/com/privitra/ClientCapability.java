package com.privitra;

/**
 * What the browser client can do, as its connect parameters say.
 */
public class ClientCapability {
	public int pasteCapability;
}
