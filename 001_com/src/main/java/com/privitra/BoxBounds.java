/*
 * Holds a rectangle array, each row read as left, top, right, bottom, and computes their outer
 * bounds; these start from zero and only move outward.
 */
package com.privitra;

final public class BoxBounds {

	public int[][] rects;
	public int minX, minY;
	private int maxX, maxY;

	public BoxBounds(int[][] _rects) {
		rects = _rects;
		int len = rects.length;
		for (int i = 0; i < len; i++) {
			if (rects[i][0] < minX) {
				minX = rects[i][0];
			}
			if (rects[i][1] < minY) {
				minY = rects[i][1];
			}
			if (rects[i][2] > maxX) {
				maxX = rects[i][2];
			}
			if (rects[i][3] > maxY) {
				maxY = rects[i][3];
			}
		}
	}

}
