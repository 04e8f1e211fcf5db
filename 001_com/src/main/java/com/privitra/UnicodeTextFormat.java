/*
 * Converts between clipboard Unicode text and Java strings: parseData reads length bytes through
 * getUnicodeString, and toClipboardBytes writes UTF-16LE with a zero terminator. The format id and
 * the current format are both fixed at 13, and the name is empty.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import net.renvatec.utils.DataView;

public final class UnicodeTextFormat extends ClipboardFormat {
	@Override
	public final int getFormatId() {
		return 13;
	}

	@Override
	public final int getCurrentFormat() {
		return 13;
	}

	@Override
	public final void setCurrentFormat(int format) {
	}

	@Override
	public final String getFormatName() {
		return "";
	}

	@Override
	public final ClipboardContent parseData(DataView view, int length) {
		if (length == 0) {
			return null;
		} else {
			ClipboardContent content = new ClipboardContent();
			if (copySize > 0 && length > copySize) {
				content.mimeType = this.mimeTypeOf(13);
				content.text = "Too much data, Please download instead";
				return content;
			}
			content.mimeType = this.mimeTypeOf(13);
			content.text = view.getUnicodeString(length, true);
			return content;
		}
	}

	@Override
	public final byte[] toClipboardBytes(String text) {
		// Null text gives only the two-byte terminator.
		if (text == null) {
			return new byte[2];
		} else {
			int count;
			// UTF-16LE with a terminating zero character
			byte[] bytes = new byte[(count = text.length()) * 2 + 2];

			// "Hi" gives 6 bytes, H 0 i 0 0 0, and the last two stay zero from the array
			// allocation.
			for(int i = 0; i < count; ++i) {
				DataUtil.setLittleEndian16(bytes, i * 2, text.charAt(i));
			}

			return bytes;
		}
	}
}
