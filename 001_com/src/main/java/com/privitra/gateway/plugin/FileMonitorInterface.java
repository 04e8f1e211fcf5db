package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

import java.nio.file.Path;

/**
 * This is the interface any file monitor needs implement. All it's methods will
 * be invoked from the middle of file operations, so it takes all necessary
 * measurement to make better I/O performance. For the best performance, using
 * another thread to process may be a better approach.
 */
public interface FileMonitorInterface {

	/**
	 * Kinds of operation passed to onFileOperation; like every method here, the callback runs in
	 * the middle of the file operation.
	 */
	public enum Operation {
		UPLOAD, REMOVE, RENAME, DOWNLOAD, CREATE, WRITE, READ, EXECUTE
	}

	/**
	 * This is the notification when a file has an operation. Notice this
	 * callback will be done from the middle of file operation.
	 * 
	 * @param fileName
	 * @param operation
	 * @param sessioninfo
	 */
	void onFileOperation(String fileName, Operation operation, SessionInformation sessioninfo);

	/**
	 * Runs inside the rename itself, so slow work here delays that I/O for the session.
	 */
	void onFileRename(Path file, Path newName, SessionInformation sessioninfo);

}
