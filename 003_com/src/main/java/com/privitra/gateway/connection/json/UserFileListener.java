/*
 * Reloads the user file each time the file monitor reports a change, and passes the result to
 * UserDataManager. A failed load is dropped, so the current user list stays in use.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.io.File;
import java.util.logging.Logger;

public class UserFileListener  implements FileChangeListener {
	private final static Logger logger = Logger.getLogger(UserFileListener.class.getName()); 
	private File fileMonitored;
	
	UserFileListener(File file) {
		this.fileMonitored = file;
	}
	
	@Override
	public void onModified() {

		logger.info(fileMonitored.getAbsolutePath() + " changed, reloading...");
		JsonUserList newList = JsonUserList.loadFromFile(fileMonitored);
		if (newList == null) return;
		
		UserDataManager.updateUserList(newList);
		
		logger.info(fileMonitored.getAbsolutePath() + " reloading finished");
	}

	@Override
	public File getFile() {
		return fileMonitored;
	}
}
