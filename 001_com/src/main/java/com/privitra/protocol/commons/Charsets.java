package com.privitra.protocol.commons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets that protocol messages use. A DataView reads and writes UTF_16 in its own byte
 * order, without a byte order mark.
 */
public final class Charsets {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final Charset UTF_16 = StandardCharsets.UTF_16;
	public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;

	private Charsets() {
	}
}
