/*
 * Declares what a file-upload handler provides: per-field load and unload, creating files and
 * writing them at offsets through integer descriptors, listing, removal, cancellation, and
 * disk-space queries.
 */
package com.privitra.gateway.plugin;

import java.io.IOException;

public interface FileUploadingInterface {
	public void onload(String fieldName);

	public void onunload();

	public int createFile(String relativePath, long size) throws IOException;

	public int getFileId(String fieldName);

	public void writeFile(int fd, long offset, byte[] data) throws IOException;

	public FileProperties listFiles(int fd) throws SecurityException;

	public boolean removeFile(String fileFullPath);

	public void cancel(String fileId);

	public void cancelAll();

	public long getFreeSpace();

	public long getTotalSpace();

}
