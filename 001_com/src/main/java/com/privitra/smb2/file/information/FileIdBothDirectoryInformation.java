package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.SMB2FileTime;

/*
 One entry of a FileIdBothDirectoryInformation listing (MS-FSCC 2.4.17).
*/
public class FileIdBothDirectoryInformation {

	private final long nextOffset;
	private final SMB2FileTime lastWriteTime;
	private final long endOfFile;
	private final long fileAttributes;
	private final long fileId;
	private final String fileName;
	private String parent;

	public FileIdBothDirectoryInformation(long nextOffset, String fileName, SMB2FileTime lastWriteTime, long endOfFile,
			long fileAttributes, long fileId) {
		this.nextOffset = nextOffset;
		this.fileName = fileName;
		this.lastWriteTime = lastWriteTime;
		this.endOfFile = endOfFile;
		this.fileAttributes = fileAttributes;
		this.fileId = fileId;
	}

	/** Reads the entry at the reading position; nextOffset counts from the entry's start. */
	public static FileIdBothDirectoryInformation parseFileIdBothDirectoryInformation(DataView dataView) {
		long nextOffset = dataView.readInt32();
		dataView.skip(4); // FileIndex
		SMB2FileTime.readFileTime(dataView); // CreationTime
		SMB2FileTime.readFileTime(dataView); // LastAccessTime
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(dataView);
		SMB2FileTime.readFileTime(dataView); // ChangeTime
		long endOfFile = dataView.readInt64();
		dataView.skip(8); // AllocationSize
		long fileAttributes = dataView.readInt32();
		long fileNameLength = dataView.readInt32();
		dataView.skip(4); // EaSize
		dataView.skip(1 + 1 + 24 + 2); // ShortNameLength, Reserved1, ShortName, Reserved2
		long fileId = dataView.readInt64();
		String fileName = dataView.readString(Charsets.UTF_16LE, (int) fileNameLength / 2);
		return new FileIdBothDirectoryInformation(nextOffset, fileName, lastWriteTime, endOfFile, fileAttributes, fileId);
	}

	public long getNextOffset() {
		return nextOffset;
	}

	public String getFileName() {
		return fileName;
	}

	public SMB2FileTime getLastWriteTime() {
		return lastWriteTime;
	}

	public long getEndOfFile() {
		return endOfFile;
	}

	public long getFileAttributes() {
		return fileAttributes;
	}

	public long getFileId() {
		return fileId;
	}

	/** The directory (relative to the share) that a recursive listing found the entry in. */
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
