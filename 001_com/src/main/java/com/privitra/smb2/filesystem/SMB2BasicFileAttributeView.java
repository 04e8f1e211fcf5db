/*
 * Adapts one SMB2Path to the standard basic attribute view. Reads return a fresh snapshot from the
 * path and time updates are forwarded to it, so the view itself holds no attribute state.
 */
package com.privitra.smb2.filesystem;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

public class SMB2BasicFileAttributeView implements BasicFileAttributeView {
	private final String name;
	private final SMB2Path path;

	/**
	 * Both arguments are required, so a null fails here with NullPointerException rather than on
	 * first use.
	 */
	public SMB2BasicFileAttributeView(String name, SMB2Path path) {
		this.name = Objects.requireNonNull(name);
		this.path = Objects.requireNonNull(path);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public BasicFileAttributes readAttributes() throws IOException {
		return path.readAttributes();
	}

	@Override
	public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) throws IOException {
		path.setTimes(lastModifiedTime, lastAccessTime, createTime);
	}
}
