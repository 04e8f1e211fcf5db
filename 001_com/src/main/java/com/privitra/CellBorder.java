package com.privitra;

/**
 * Cell format of an RTF table row (\clbrdrX with \brdrw, \brdrcf, \brdrnone, \clcbpat, \cellx):
 * width in pixels, shading and each side's border width in points and color.
 */
public final class CellBorder {
	int width = 0;
	String background = "";
	float bottomWidth = 0;
	float topWidth = 0;
	float leftWidth = 0;
	float rightWidth = 0;
	String bottomColor = "";
	String topColor = "";
	String leftColor = "";
	String rightColor = "";
	boolean bottomNone = false;
	boolean topNone = false;
	boolean leftNone = false;
	boolean rightNone = false;

	public final void setBorderNone(String side, boolean none) {
		if ("bottom".equals(side)) {
			bottomNone = none;
		} else if ("top".equals(side)) {
			topNone = none;
		} else if ("left".equals(side)) {
			leftNone = none;
		} else if ("right".equals(side)) {
			rightNone = none;
		}
	}
}
