package com.privitra.protocol.commons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets that protocol messages use. The Windows protocols send UTF-16 little endian,
 * without a byte order mark, so UTF_16 is that.
 */
public final class Charsets {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final Charset UTF_16 = StandardCharsets.UTF_16LE;
	public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;

	private Charsets() {
	}
}
