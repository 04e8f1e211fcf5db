package com.privitra;

import java.util.HashMap;

/**
 * The font table of an RTF document: entries by key "f" plus the font number, e.g. "f0".
 */
public final class FontTable2 {
	public HashMap<String, FontEntry> table = new HashMap<String, FontEntry>();
}
