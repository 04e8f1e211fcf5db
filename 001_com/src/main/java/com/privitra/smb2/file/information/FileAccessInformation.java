/*
 * Wraps an access flags value that the static parser reads as one 32-bit field from a DataView.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;

public class FileAccessInformation {

	private final long accessFlags;

	// ==================== ConstructorsBegin ====================
	public FileAccessInformation(long accessFlags) {
		this.accessFlags = accessFlags;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileAccessInformation parseFileAccessInformation(DataView dataView) {
		// Only four bytes are consumed, so the view is left just after the flags.
		long accessFlags = dataView.readInt32();
		return new FileAccessInformation(accessFlags);
	}
	// ==================== ParseMethodEnd ====================

	public long getAccessFlags() {
		return this.accessFlags;
	}
}
