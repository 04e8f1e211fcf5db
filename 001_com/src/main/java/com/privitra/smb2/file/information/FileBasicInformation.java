/*
 * Holds a file's four timestamps and its attribute flags, and converts them to and from one binary
 * layout. Parsing and serializing mirror each other: four SMB2FileTime values, a 32-bit attribute
 * field, then four reserved bytes, so a record has the same length whether it is read or written.
 * The setters let a caller change values after parsing and write them back with serializeToBuffer.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.SMB2FileTime;

/*
 This objects class is used to query or set basic information for a file.
*/


public class FileBasicInformation {

	private SMB2FileTime creationTime;
	private SMB2FileTime lastAccessTime;
	private SMB2FileTime lastWriteTime;
	private SMB2FileTime changeTime;
	private long fileAttributes;

	// ==================== ConstructorsBegin ====================
	public FileBasicInformation(SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long fileAttributes) {
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.changeTime = changeTime;
		this.fileAttributes = fileAttributes;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileBasicInformation parseFileBasicInformation(DataView dataView) {
		SMB2FileTime creationTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastAccessTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime changeTime = SMB2FileTime.readFileTime(dataView);
		long fileAttributes = dataView.readInt32();
		// The four bytes after the attributes are skipped so the view ends at the record's end,
		// matching the four reserved bytes that serializeToBuffer writes.
		dataView.skip(4);
		return new FileBasicInformation(creationTime, lastAccessTime, lastWriteTime, changeTime, fileAttributes);
	}
	// ==================== ParseMethodEnd ====================

	// ==================== SerializeMethodBegin ====================
	public void serializeToBuffer(DataView dataView) throws IllegalArgumentException {
		// Times are written in the same order the parser reads them, and each one, null or not, is
		// handed to SMB2FileTime.putFileTime as it is.
		SMB2FileTime.putFileTime(creationTime, dataView);
		SMB2FileTime.putFileTime(lastAccessTime, dataView);
		SMB2FileTime.putFileTime(lastWriteTime, dataView);
		SMB2FileTime.putFileTime(changeTime, dataView);
		dataView.writeInt32(fileAttributes);
		dataView.writeReserved(4);
	}
	// ==================== SerializeMethodEnd ====================

	public SMB2FileTime getCreationTime() {
		return this.creationTime;
	}

	public SMB2FileTime getLastAccessTime() {
		return this.lastAccessTime;
	}

	public SMB2FileTime getLastWriteTime() {
		return this.lastWriteTime;
	}

	public SMB2FileTime getChangeTime() {
		return this.changeTime;
	}

	public long getFileAttributes() {
		return this.fileAttributes;
	}

	public void setCreationTime(SMB2FileTime time) {
		this.creationTime = time;
	}

	public void setLastAccessTime(SMB2FileTime time) {
		this.lastAccessTime = time;
	}

	public void setLastWriteTime(SMB2FileTime time) {
		this.lastWriteTime = time;
	}

	public void setChangeTime(SMB2FileTime time) {
		this.changeTime = time;
	}

	public void setFileAttributes(long flags) {
		this.fileAttributes = flags;
	}
}
