/*
 * Describes one key by its character, a key code and shift, ctrl and alt flags, read from a text
 * spec or left at their defaults.
 */
package com.privitra;

import com.privitra.tools.NumberUtil;

public final class KeyEntry {
	public char keyChar;
	public int keyCode = 0;
	public boolean shift = false;
	public boolean ctrl = false;
	public boolean alt = false;

	protected KeyEntry() {
	}

	/**
	 * In "a 41 5" the code text is "41", from index 2 up to the last space, and the flags 5 set
	 * shift and alt.
	 */
	public KeyEntry(String spec) {
		this.keyChar = spec.charAt(0);
		int pos = spec.lastIndexOf(' ');
		this.keyCode = NumberUtil.parseHexInt(spec.substring(2, pos));
		int flags = NumberUtil.parseInt(spec.substring(pos + 1));
		this.shift = (flags & 1) != 0;
		this.ctrl = (flags & 2) != 0;
		this.alt = (flags & 4) != 0;
	}
}
