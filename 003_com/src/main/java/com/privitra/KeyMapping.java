package com.privitra;

/**
 * 
 * Represents the keyboard.
 * 
 */
public final class KeyMapping {
	/**
	 * Chars like punctuations.
	 */
	public char keyChar;
	/**
	 * The hexadecimal value.
	 */
	public int keyCode = 0;
	/**
	 * Is shift down.
	 */
	public boolean shift = false;
	/**
	 * Is ctrl down.
	 */
	public boolean ctrl = false;
	/**
	 * Is alt down.
	 */
	public boolean alt = false;

	protected KeyMapping() {
		super();
	}

	/**
	 * Line format: the key char, then hex code from index 2 up to the last space, then status
	 * bits. For example "A 41 1" gives keyChar 'A', keyCode 0x41 = 65 and shift on.
	 */
	public KeyMapping(String line) {
		super();
		this.keyChar = line.charAt(0);
		// the key char, then the hexadecimal code from index 2, then after the
		// last space the status bits: 1 shift, 2 ctrl, 4 alt
		int pos = line.lastIndexOf(' ');
		this.keyCode = Integer.parseInt(line.substring(2, pos), 16);
		int status = Integer.parseInt(line.substring(pos + 1));
		shift = (status & 1) != 0;
		ctrl = (status & 2) != 0;
		alt = (status & 4) != 0;
	}

}
