package com.privitra;

/**
 * A rectangle of a frame region: position and size in pixels.
 */
public final class RegionRect {

	public int x;

	public int y;

	public int width;

	public int height;

}
