/*
 * Holds one directory entry parsed from a DataView: the next-entry offset, file index, four times,
 * end of file, allocation size, attributes and file name. The constructor is package-private while
 * the static parser is public, so code outside the package gets instances only by parsing. The
 * parser reads fixed-width fields in sequence and stops right after the name, without moving the
 * view by the next-entry offset.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.SMB2FileTime;

/*
 The FileDirectoryInformation class is used to query or set information about a file that is contained in a directory.
*/


public class FileDirectoryInformation {

	private long nextOffset;
	private long fileIndex;
	private final SMB2FileTime creationTime;
	private final SMB2FileTime lastAccessTime;
	private final SMB2FileTime lastWriteTime;
	private final SMB2FileTime changeTime;
	private final long endOfFile;
	private final long allocationSize;
	private final long fileAttributes;
	private final String fileName;

	// ==================== ConstructorsBegin ====================
	FileDirectoryInformation(long nextOffset, long fileIndex, String fileName, SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long endOfFile, long allocationSize, long fileAttributes) {
		this.nextOffset = nextOffset;
		this.fileIndex = fileIndex;
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.changeTime = changeTime;
		this.endOfFile = endOfFile;
		this.allocationSize = allocationSize;
		this.fileAttributes = fileAttributes;
		this.fileName = fileName;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileDirectoryInformation parseFileDirectoryInformation(DataView dataView) {
		// Both leading 32-bit fields are kept as long; nextOffset is only stored and handed back
		// by getNextOffset.
		long nextOffset = dataView.readInt32();
		long fileIndex = dataView.readInt32();
		SMB2FileTime creationTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastAccessTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime changeTime = SMB2FileTime.readFileTime(dataView);
		long endOfFile = dataView.readInt64();
		long allocationSize = dataView.readInt64();
		long fileAttributes = dataView.readInt32();
		// The name length counts bytes; halving it gives the UTF-16LE character count, e.g. 12
		// bytes read as 6 characters. The name follows this field directly, with no short-name
		// area as in the both-names layout.
		long fileNameLength = dataView.readInt32();
		String fileName = dataView.readString(Charsets.UTF_16LE,(int) fileNameLength / 2);
		return new FileDirectoryInformation(nextOffset, fileIndex, fileName, creationTime, lastAccessTime, lastWriteTime, changeTime, endOfFile, allocationSize, fileAttributes);
	}
	// ==================== ParseMethodEnd ====================

	public long getNextOffset() {
		return this.nextOffset;
	}

	public long getFileIndex() {
		return this.fileIndex;
	}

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

	public long getEndOfFile() {
		return this.endOfFile;
	}

	public long getAllocationSize() {
		return this.allocationSize;
	}

	public long getFileAttributes() {
		return this.fileAttributes;
	}

	public String getFileName() {
		return this.fileName;
	}
}
