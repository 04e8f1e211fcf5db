/*
 * Reloads the user list from one watched JSON file whenever a change is reported and passes it to
 * UserDataManager.updateUserList. One instance is kept statically; the no-argument getInstance
 * hands back the most recent one, or null if none was built. setIgnorOnce(true) suppresses exactly
 * the next reload and then clears itself.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Logger;

public class UserFileListener implements FileChangeListener {
	private static final Logger logger = Logger.getLogger(UserFileListener.class.getName());
	private Path fileMonitored;
	private boolean ignorOnce;
	private static UserFileListener instance;

	private UserFileListener(Path f) {
		this.fileMonitored = f;
	}

	@Override
	public void onModified() {
		if (this.ignorOnce) {
			this.ignorOnce = false;
			return;
		}

		logger.info(this.fileMonitored.toString() + " changed, reloading...");
		JsonUserList userlist;

		// When loadFromFile yields null, the existing user list is kept and no finished message is
		// logged.
		if ((userlist = JsonUserList.loadFromFile(this.fileMonitored)) == null) {
			return;
		}
		UserDataManager.updateUserList(userlist);
		logger.info(this.fileMonitored.toString() + " reloading finished");
	}

	@Override
	public Path getFile() {
		return fileMonitored;
	}

	public void setIgnorOnce(boolean ignorOnce) {
		this.ignorOnce = ignorOnce;
	}

	public static UserFileListener getInstance(Path f) {
		// A Path that is not the same object as the stored one replaces the instance, dropping any
		// pending ignore flag.
		if (instance == null || instance.fileMonitored != f) {
			instance = new UserFileListener(f);
		}

		return instance;
	}

	public static UserFileListener getInstance() {
		return instance;
	}
}
