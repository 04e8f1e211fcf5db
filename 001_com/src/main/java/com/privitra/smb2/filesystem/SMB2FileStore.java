/*
 * Describes the single store behind an SMB2FileSystem. Space figures are delegated to the file
 * system, which asks the connected share, and attribute lookups by name map onto those same
 * getters. The store reports itself writable, of type "smb", and accepts the basic and dos views
 * by class or by name.
 */
package com.privitra.smb2.filesystem;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

public class SMB2FileStore extends FileStore {
	private SMB2FileSystem fileSystem;

	public SMB2FileStore(SMB2FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Override
	public String name() {
		// Named by the file system URI with its path replaced by "/", so all paths of one file
		// system share this name.
		return fileSystem.createUri("/").toString();
	}

	@Override
	public String type() {
		return "smb";
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public long getTotalSpace() throws IOException {
		return fileSystem.getTotalSpace();
	}

	@Override
	public long getUsableSpace() throws IOException {
		return fileSystem.getUsableSpace();
	}

	@Override
	public long getUnallocatedSpace() throws IOException {
		return fileSystem.getUnallocatedSpace();
	}

	@Override
	public boolean supportsFileAttributeView(Class<? extends FileAttributeView> viewType) {
		if (viewType == BasicFileAttributeView.class || viewType == DosFileAttributeView.class) {
			return true;
		}
		return false;
	}

	@Override
	public boolean supportsFileAttributeView(String viewName) {
		if ("basic".equals(viewName) || "dos".equals(viewName)) {
			return true;
		}
		return false;
	}

	@Override
	public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> viewType) {
		if (viewType == null) {
			throw new NullPointerException();
		}
		// No store attribute view classes are offered, so any non-null type yields null, while a
		// null type gets NullPointerException.
		return null;
	}

	@Override
	public Object getAttribute(String attribute) throws IOException {
		if ("totalSpace".equals(attribute)) {
			return getTotalSpace();
		}
		if ("usableSpace".equals(attribute)) {
			return getUsableSpace();
		}
		// unallocatedSpace is delegated like the others, but the file system answers it with
		// UnsupportedOperationException.
		if ("unallocatedSpace".equals(attribute)) {
			return getUnallocatedSpace();
		}
		throw new UnsupportedOperationException("Unsupported attribute: " + attribute);
	}

}
