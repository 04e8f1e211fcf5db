/*
 * Holds one directory entry that carries both a long and a short file name, built from a DataView
 * by a static parser. The parser reads the fixed part in order: next-entry offset, file index,
 * four times, end of file, allocation size, attributes, name length, extended attribute size,
 * short-name length, one pad byte and a fixed 24-byte short-name area, then the long name. The
 * next-entry offset is only stored and returned; the parser does not move the view by it.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.SMB2FileTime;

/*
 The FileBothDirectoryInformation class is used to save information about a file that is contained in a directory.
*/


public class FileBothDirectoryInformation {

	private long nextOffset;
	private long fileIndex;
	private final SMB2FileTime creationTime;
	private final SMB2FileTime lastAccessTime;
	private final SMB2FileTime lastWriteTime;
	private final SMB2FileTime changeTime;
	private final long endOfFile;
	private final long allocationSize;
	private final long fileAttributes;
	private final long eaSize;
	private final String shortName;
	private final String fileName;

	// ==================== ConstructorsBegin ====================
	public FileBothDirectoryInformation(long nextOffset, long fileIndex, String fileName, SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long endOfFile, long allocationSize, long fileAttributes, long eaSize, String shortName) {
		this.nextOffset = nextOffset;
		this.fileIndex = fileIndex;
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.changeTime = changeTime;
		this.endOfFile = endOfFile;
		this.allocationSize = allocationSize;
		this.fileAttributes = fileAttributes;
		this.eaSize = eaSize;
		this.shortName = shortName;
		this.fileName = fileName;
	}
	// ==================== ConstructorsEnd ====================

	// ==================== ParseMethodBegin ====================
	public static FileBothDirectoryInformation parseFileBothDirectoryInformation(DataView dataView) {
		long nextOffset = dataView.readInt32();
		long fileIndex = dataView.readInt32();
		SMB2FileTime creationTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastAccessTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime changeTime = SMB2FileTime.readFileTime(dataView);
		long endOfFile = dataView.readInt64();
		long allocationSize = dataView.readInt64();
		long fileAttributes = dataView.readInt32();
		// The long-name length is read here but used only after the short-name area, because the
		// long name comes after that area.
		long fileNameLength = dataView.readInt32();
		long eaSize = dataView.readInt32();
		byte shortNameLength = dataView.readByte();
		// One byte between the short-name length and the short-name area is skipped.
		dataView.skip(1);
		byte[] shortBytes = dataView.readRawBytes(24);
		// The short name is decoded from the first shortNameLength bytes of the 24-byte area, a
		// byte count, so 16 bytes give an 8-character name; the rest of the area is ignored.
		String shortName = new String(shortBytes, 0, shortNameLength, Charsets.UTF_16LE);
		// The long-name length is in bytes and is halved to a UTF-16LE character count, e.g. 20
		// bytes read as 10 characters.
		String fileName = dataView.readString(Charsets.UTF_16LE, (int) fileNameLength / 2);
		return new FileBothDirectoryInformation(nextOffset, fileIndex, fileName, creationTime, lastAccessTime, lastWriteTime, changeTime, endOfFile, allocationSize, fileAttributes, eaSize, shortName);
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

	public long getEaSize() {
		return this.eaSize;
	}

	public String getShortName() {
		return this.shortName;
	}

	public String getFileName() {
		return this.fileName;
	}
}
