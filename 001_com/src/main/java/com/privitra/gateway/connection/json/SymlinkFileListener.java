/*
 * Reloads the symlink list from one watched JSON file on each change notification and hands it to
 * UserDataManager.updateSymlinkList. A single instance is held statically, and the no-argument
 * getInstance returns the last one built, or null before any. After setIgnorOnce(true), exactly
 * one onModified call returns without reloading and resets the flag.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Logger;

public class SymlinkFileListener implements FileChangeListener {
	private static final Logger logger = Logger.getLogger(SymlinkFileListener.class.getName());
	private Path fileMonitored;
	private boolean ignorOnce;
	private static SymlinkFileListener instance;

	private SymlinkFileListener(Path f) {
		this.fileMonitored = f;
	}

	@Override
	public void onModified() {
		if (this.ignorOnce) {
			this.ignorOnce = false;
			return;
		}

		logger.info(this.fileMonitored.toString() + " changed, reloading...");
		JsonSymLinkList list = JsonSymLinkList.loadFromFile(this.fileMonitored);
		// A list that fails to load is not applied, so the previous symlink list stays active.
		if (list == null) {
			return;
		}
		UserDataManager.updateSymlinkList(list);
		logger.info(this.fileMonitored.toString() + " reloading finished");
	}

	@Override
	public Path getFile() {
		return fileMonitored;
	}

	public void setIgnorOnce(boolean ignorOnce) {
		this.ignorOnce = ignorOnce;
	}

	public static SymlinkFileListener getInstance(Path f) {
		// The cached instance is replaced whenever a different Path object is passed, since !=
		// compares references, not path values.
		if (instance == null || instance.fileMonitored != f) {
			instance = new SymlinkFileListener(f);
		}

		return instance;
	}

	public static SymlinkFileListener getInstance() {
		return instance;
	}
}
