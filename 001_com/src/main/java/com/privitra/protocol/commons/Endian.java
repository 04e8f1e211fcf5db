package com.privitra.protocol.commons;

/**
 * The byte order of the numbers in a DataView.
 */
public enum Endian {
	LITTLE
}
