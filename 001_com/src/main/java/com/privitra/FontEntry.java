package com.privitra;

/**
 * One entry of an RTF font table (\fonttbl), keyed "f" plus the font number: its name and the
 * \fcharset, \fprq, \panose and \falt values given for it.
 */
public final class FontEntry {
	String key = "";
	String name = "";
	String nameParts = "";
	String charset = "";
	String pitch = "";
	String panose = "";
	String altName = "";
}
