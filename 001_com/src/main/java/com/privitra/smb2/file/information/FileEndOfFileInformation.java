/*
 * Holds one 64-bit end-of-file value that it reads from and writes to a DataView as the same
 * single 8-byte field, so a parsed value can be changed with the setter and written back in the
 * same layout.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;

/*
 This information class is used to get or set the end of the file.
*/


public class FileEndOfFileInformation {

	private long endOfFile;

	// ==================== ConstructorsBegin ====================
	public FileEndOfFileInformation(long endOfFile) {
		this.endOfFile = endOfFile;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileEndOfFileInformation parseFileEndOfFileInformation(DataView dataView) {
		long endOfFile = dataView.readInt64();
		return new FileEndOfFileInformation(endOfFile);
	}
	// ==================== ParseMethodEnd ====================

	// ==================== SerializeMethodBegin ====================
	public void serializeToBuffer(DataView dataView) throws IllegalArgumentException {
		// Writes exactly the eight bytes that the parser reads.
		dataView.writeInt64(endOfFile);
	}
	// ==================== SerializeMethodEnd ====================

	public long getEndOfFile() {
		return this.endOfFile;
	}

	public void setEndOfFile(long endOfFile) {
		this.endOfFile = endOfFile;
	}
}
