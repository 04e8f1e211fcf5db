/*
 * Reloads the server list from one watched JSON file on each change notification and hands it to
 * UserDataManager.updateServerList. One instance lives in a static field, and the no-argument
 * getInstance returns the last one built, or null before any. Calling setIgnorOnce(true) makes the
 * next onModified skip the reload and clear the flag.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Logger;

public class ServerFileListener implements FileChangeListener {
	private static final Logger logger = Logger.getLogger(ServerFileListener.class.getName());
	private Path fileMonitored;
	private boolean ignorOnce;
	private static ServerFileListener instance;

	private ServerFileListener(Path f) {
		this.fileMonitored = f;
	}

	@Override
	public void onModified() {
		if (this.ignorOnce) {
			this.ignorOnce = false;
			return;
		}

		logger.info(this.fileMonitored.toString() + " changed, reloading...");
		JsonServerList serverlist;

		// A null from loadFromFile leaves the current server list in place and skips the finished
		// message.
		if ((serverlist = JsonServerList.loadFromFile(this.fileMonitored)) == null) {
			return;
		}
		UserDataManager.updateServerList(serverlist);
		logger.info(this.fileMonitored.toString() + " reloading finished");
	}

	@Override
	public Path getFile() {
		return fileMonitored;
	}

	public void setIgnorOnce(boolean ignorOnce) {
		this.ignorOnce = ignorOnce;
	}

	public static ServerFileListener getInstance(Path f) {
		// Paths are compared by reference, so any other Path object, even an equal one, builds a
		// fresh instance whose ignore flag starts false.
		if (instance == null || instance.fileMonitored != f) {
			instance = new ServerFileListener(f);
		}

		return instance;
	}

	public static ServerFileListener getInstance() {
		return instance;
	}
}
