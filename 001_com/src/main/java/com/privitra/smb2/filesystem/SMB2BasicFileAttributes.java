/*
 * Holds a snapshot of one file's basic attributes, copied field by field from the SMB2 attribute
 * record when it is built. There are no setters, so later changes on the server are not reflected
 * and fresh values need a new read through the file system. The getters only return the stored
 * fields.
 */
package com.privitra.smb2.filesystem;

import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.common.SMB2FilePathFileAttributes;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class SMB2BasicFileAttributes implements BasicFileAttributes {
	private FileTime creationTime;
	private FileTime lastAccessTime;
	private FileTime lastModifiedTime;
	private boolean isRegularFile;
	private boolean isDirectory;
	private boolean isSymbolicLink;
	private boolean isOther;
	private long size;
	private Object fileKey;

	public SMB2BasicFileAttributes(SMB2FilePathFileAttributes attributes) {

		// Each time passes through epoch milliseconds, so the stored FileTime values have
		// millisecond resolution whatever the source record carried.
		this.creationTime = FileTime.fromMillis(attributes.creationTime().toEpochMillis());
		this.lastAccessTime = FileTime.fromMillis(attributes.lastAccessTime().toEpochMillis());
		this.lastModifiedTime = FileTime.fromMillis(attributes.lastModifiedTime().toEpochMillis());
		this.isRegularFile = attributes.isRegularFile();
		this.isDirectory = attributes.isDirectory();
		this.isSymbolicLink = attributes.isSymbolicLink();
		this.isOther = attributes.isOther();
		this.size = attributes.size();
		// The key is kept as a plain Object, but toString later treats it as an SMB2FileId.
		this.fileKey = attributes.fileKey();
	}

	@Override
	public FileTime lastModifiedTime() {
		return lastModifiedTime;
	}

	@Override
	public FileTime lastAccessTime() {
		return lastAccessTime;
	}

	@Override
	public FileTime creationTime() {
		return creationTime;
	}

	@Override
	public boolean isRegularFile() {
		return isRegularFile;
	}

	@Override
	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public boolean isSymbolicLink() {
		return isSymbolicLink;
	}

	@Override
	public boolean isOther() {
		return isOther;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public Object fileKey() {
		return fileKey;
	}

	@Override
	public String toString() {
		// The cast requires fileKey to be an SMB2FileId or null; any other key type fails with
		// ClassCastException. Line breaks group the output into times, type flags, size and key.
		return String.format(
				"creationTime=%s, \n"
						+ "lastAccessTime=%s, \n"
						+ "lastModifiedTime=%s, \n"
						+ "isRegularFile=%s, "
						+ "isDirectory=%s, "
						+ "isSymbolicLink=%s, "
						+ "isOther=%s, \n"
						+ "size=%s, \n"
						+ "fileKey=%s",
				creationTime, lastAccessTime, lastModifiedTime, isRegularFile, isDirectory, isSymbolicLink, isOther,
				size, (SMB2FileId) fileKey);
	}
}
