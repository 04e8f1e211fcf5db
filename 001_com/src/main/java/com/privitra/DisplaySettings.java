package com.privitra;

/**
 * Size and colour depth of the remote desktop as the server last announced them; handed to the
 * output when they change.
 */
public final class DisplaySettings
{
	public int width;
	public int height;
	public int colorDepth;
}
