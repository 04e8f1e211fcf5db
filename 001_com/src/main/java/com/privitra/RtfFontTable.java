package com.privitra;

import java.util.HashMap;

/**
 * The font table of an RTF document: entries by key "f" plus the font number, e.g. "f0".
 */
public final class RtfFontTable {
	public HashMap<String, FontEntry> table = new HashMap<String, FontEntry>();
}
