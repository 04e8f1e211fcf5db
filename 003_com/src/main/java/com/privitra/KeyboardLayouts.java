/*
 * Converts a key number into another key code, using a per-locale table chosen by a numeric locale
 * id. toVirtualKey picks a layout array from layoutsByLocale and looks for the input in it. If the
 * input is found, the result is the vkCodes entry at the same index. If not, the input is searched
 * in scanCodes and the matching fallbackCodes entry is returned. All tables are static and filled
 * once at class load, so lookups only read shared state.
 */
package com.privitra;

import java.util.HashMap;

public final class KeyboardLayouts {

	/**
	 * Result table for layout hits, indexed in step with every layout array; it has 48 entries and
	 * every layout array has 47 or 48, so an index found in a layout is always valid here.
	 */
	private static int[] vkCodes = new int[] { 41, 2, 3, 4,

	5, 6, 7, 8,

	9, 10, 11, 12,

	13, 16, 17, 18,

	19, 20, 21, 22,

	23, 24, 25, 26,

	27, 43, 30, 31,

	32, 33, 34, 35,

	36, 37, 38, 39,

	40, 44, 45, 46,

	47, 48, 49, 50,

	51, 52, 53, 86

	};

	/**
	 * Pairs index-for-index with scanCodes; both hold 56 entries, matching the bound of the second
	 * loop in toVirtualKey.
	 */
	public static final int[] fallbackCodes = new int[] { 1, 59,

	60, 61,

	62, 63,

	64, 65,

	66, 67,

	68, 133,

	134, 82,

	55, 197,

	14, 15,

	58, 28,

	42, 54,

	29, 91,

	56, 57,

	184, 221,

	29, 199,

	207, 211,

	201, 209,

	200, 203,

	208, 205,

	69, 53,

	55, 71,

	72, 73,

	75, 76,

	77, 79,

	80, 81,

	82, 83,

	74, 78,

	28, 70

	};

	/**
	 * Searched only when the layout table has no match; duplicate values here resolve to their
	 * first index, so input 16 yields fallbackCodes[20] = 42.
	 */
	private static int[] scanCodes = new int[] { 27, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 45, 44, 19,

	8, 9, 20, 13,

	16, 16, 17, 91,

	18, 32, 18, 93,

	17, 36, 35, 46,

	33, 34, 38, 37,

	40, 39, 144, 111,

	106, 103, 104, 105,

	100, 101, 102, 97,

	98, 99, 96, 110,

	109, 107, 13, 145 };

	/**
	 * Position i in each layout holds the input that maps to vkCodes[i]; layouts differ only in
	 * which inputs sit at which positions, e.g. 81 is at index 13 here but at 26 in layoutFrFr.
	 */
	private static int[] layoutEnUs = new int[] { 192, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 189, 187, 81, 87, 69, 82,
			84, 89, 85, 73, 79, 80, 219, 221, 220, 65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 222, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191 };

	private static int[] layoutEnGb = new int[] { 223, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 189, 187, 81, 87, 69, 82,
			84, 89, 85, 73, 79, 80, 219, 221, 222, 65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 192, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191, 220 };

	private static int[] layoutFrCa = new int[] { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 189, 187, 81, 87, 69, 82,
			84, 89, 85, 73, 79, 80, 219, 221, 220, 65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 192, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191 };

	private static int[] layoutFrFr = new int[] { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 219, 187, 65, 90, 69, 82,
			84, 89, 85, 73, 79, 80, 221, 186, 220, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 192, 87, 88, 67, 86, 66, 78,
			188, 190, 191, 223 };

	private static int[] layoutFrBe = new int[] { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 219, 189, 65, 90, 69, 82,
			84, 89, 85, 73, 79, 80, 221, 186, 220, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 192, 87, 88, 67, 86, 66, 78,
			188, 190, 191, 187 };

	private static int[] layoutDeCh = new int[] { 191, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 219, 221, 81, 87, 69, 82,
			84, 90, 85, 73, 79, 80, 186, 192, 223, 65, 83, 68, 70, 71, 72, 74, 75, 76, 222, 220, 89, 88, 67, 86, 66, 78,
			77, 188, 190, 189, 226 };

	private static int[] layoutDeDe = new int[] { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 219, 221, 81, 87, 69, 82,
			84, 90, 85, 73, 79, 80, 186, 187, 191, 65, 83, 68, 70, 71, 72, 74, 75, 76, 192, 222, 89, 88, 67, 86, 66,
			78, 77, 188, 190, 189, 226 };

	private static int[] layoutEs = new int[] { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 219, 221, 81, 87, 69, 82,
			84, 89, 85, 73, 79, 80, 186, 187, 191, 65, 83, 68, 70, 71, 72, 74, 75, 76, 192, 222, 90, 88, 67, 86, 66, 78,
			77, 188, 190, 189, 226 };

	private static int[] layoutNb = new int[] { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 187, 219, 81, 87, 69, 82,
			84, 90, 85, 73, 79, 80, 221, 186, 191, 65, 83, 68, 70, 71, 72, 74, 75, 76, 192, 222, 89, 88, 67, 86, 66, 78,
			77, 188, 190, 189, 226 };

	private static int[] layoutSv = new int[] { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 187, 219, 81, 87, 69, 82,
			84, 89, 85, 73, 79, 80, 221, 186, 191, 65, 83, 68, 70, 71, 72, 74, 75, 76, 192, 222, 90, 88, 67, 86, 66, 78,
			77, 188, 190, 189, 226 };

	private static int[] layoutOther = new int[] { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 189, 222, 81, 87, 69,
			82, 84, 89, 85, 73, 79, 80, 192, 219, 221, 65, 83, 68, 70, 71, 72, 74, 75, 76, 187, 186, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191, 226 };

	/**
	 * Keys are Long, so lookups must pass a long; the long parameter of toVirtualKey is boxed to
	 * Long and matches these entries.
	 */
	private static HashMap<Long, int[]> layoutsByLocale;

	static {
		// Several locale ids share one array, so changing an array in place changes every locale
		// that points to it.
		layoutsByLocale = new HashMap<Long, int[]>();
		layoutsByLocale.put(0x0409L, layoutEnUs);
		layoutsByLocale.put(0x0809L, layoutEnGb);
		layoutsByLocale.put(0x080cL, layoutFrBe);
		layoutsByLocale.put(0x0c0cL, layoutFrCa);
		layoutsByLocale.put(0x1009L, layoutFrCa);
		layoutsByLocale.put(0x040cL, layoutFrFr);
		layoutsByLocale.put(0x100cL, layoutDeCh);
		layoutsByLocale.put(0x0807L, layoutDeCh);
		layoutsByLocale.put(0x0407L, layoutDeDe);
		layoutsByLocale.put(0x040aL, layoutEs);
		layoutsByLocale.put(0x080aL, layoutEs);
		layoutsByLocale.put(0x0c0aL, layoutEs);
		layoutsByLocale.put(0x100aL, layoutDeDe);
		layoutsByLocale.put(0x140aL, layoutDeDe);
		layoutsByLocale.put(0x180aL, layoutDeDe);
		layoutsByLocale.put(0x1c0aL, layoutDeDe);
		layoutsByLocale.put(0x200aL, layoutDeDe);
		layoutsByLocale.put(0x240aL, layoutDeDe);
		layoutsByLocale.put(0x280aL, layoutDeDe);
		layoutsByLocale.put(0x2c0aL, layoutDeDe);
		layoutsByLocale.put(0x300aL, layoutDeDe);
		layoutsByLocale.put(0x340aL, layoutDeDe);
		layoutsByLocale.put(0x380aL, layoutDeDe);
		layoutsByLocale.put(0x3c0aL, layoutDeDe);
		layoutsByLocale.put(0x400aL, layoutDeDe);
		layoutsByLocale.put(0x440aL, layoutDeDe);
		layoutsByLocale.put(0x480aL, layoutDeDe);
		layoutsByLocale.put(0x4c0aL, layoutDeDe);
		layoutsByLocale.put(0x500aL, layoutDeDe);
		layoutsByLocale.put(0x0414L, layoutNb);
		layoutsByLocale.put(0x0814L, layoutNb);
		layoutsByLocale.put(0x0410L, layoutEs);
		layoutsByLocale.put(0x10410L, layoutEs);
		layoutsByLocale.put(0x041dL, layoutSv);
		layoutsByLocale.put(0x1869DL, layoutDeDe);
		layoutsByLocale.put(0x1869EL, layoutFrBe);
		layoutsByLocale.put(0xE0010411L, layoutOther);
	}

	/**
	 * Worked example: input 81 with locale 0x0409 is found at index 13 of layoutEnUs and returns
	 * vkCodes[13] = 16, while locale 0x040c finds it at index 26 of layoutFrFr and returns 30.
	 */
	public static final int toVirtualKey(int scanKey, long currentLocale) {
		int[] map;
		// A locale that KeyboardLayouts2 rejects is treated as 0x0409 before the map lookup.
		if (KeyboardLayouts2.isUnsupportedLayout(currentLocale)) {
			currentLocale = 0x0409L;
		}
		map = layoutsByLocale.get(currentLocale);
		// Any locale id without an entry falls back to layoutEnUs as well.
		if (map == null) {
			map = layoutEnUs;
		}
		for (int i = 0; i < map.length; i++) {
			if (map[i] == scanKey) {
				return vkCodes[i];
			}
		}
		// Runs only when the layout has no match, so a value present in both a layout and
		// scanCodes always takes the layout result.
		for (int i = 0; i < 56; i++) {
			if (scanKey == scanCodes[i]) {
				return fallbackCodes[i];
			}
		}
		// 0 signals that neither table knows the input.
		return 0;
	}
}
