package com.privitra;

import java.nio.file.Path;

/**
 * Told about the session's files: the jobs that its printer writes (started, growing, done) and
 * the files created, deleted or renamed on its redirected drive.
 */
public interface ChannelHandler {
	void fileOpened(Path path, int fileFormat);

	void fileProgress(int length);

	void fileClosed(Path path, String user, String printerName, int fileFormat);

	void fileCreated(Path path);

	void fileDeleted(Path path);

	void fileRenamed(Path from, Path to);
}
