package com.privitra;

/**
 * Bounds captures the four edges of a rectangle.
 */
public final class Bounds {

	/** Left edge of the rectangle. */
	public int left = 0;

	/** Top edge of the rectangle. */
	public int top = 0;

	/** Right edge of the rectangle. */
	public int right = 0;

	/** Bottom edge of the rectangle. */
	public int bottom = 0;

}
