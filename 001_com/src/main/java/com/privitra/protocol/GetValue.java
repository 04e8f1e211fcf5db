/*
 * Looks up raw byte values by key, with default conversions to String that return null when the
 * key is absent.
 */
package com.privitra.protocol;

import com.privitra.tools.StringUtil;

public interface GetValue {
	byte[] getBytes(String key);

	default String getAscii(String key) {
		byte[] bytes = this.getBytes(key);
		return bytes == null ? null : StringUtil.fromAsciiBytes(bytes, 0, bytes.length);
	}

	default String getStr(String key) {
		byte[] bytes = this.getBytes(key);
		return bytes == null ? null : new String(bytes);
	}
}
