/*
 * Computes the bounding box of rectangles, using indexes 0 and 1 for minimums and 2 and 3 for
 * maximums. All bounds start at 0, so rectangles lying entirely at x 10 or more still give minX 0.
 */
package com.privitra;

public final class RectBounds
{
	public int[][] rects;
	public int minX, minY;
	private int maxX, maxY;

	public RectBounds(int[][] rectangles)
	{
		rects = rectangles;
		for (int i = 0, n = rects.length; i < n; i++)
		{
			if (rects[i][0] < minX)
				minX = rects[i][0];
			if (rects[i][1] < minY)
				minY = rects[i][1];
			if (rects[i][2] > maxX)
				maxX = rects[i][2];
			if (rects[i][3] > maxY)
				maxY = rects[i][3];
		}
	}
}
