/*
 * Reloads the server file each time the file monitor reports a change, and passes the result to
 * UserDataManager. A failed load is dropped, so the current list stays in use.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.io.File;
import java.util.logging.Logger;

public class ServerFileListener implements FileChangeListener {
	private final static Logger logger = Logger.getLogger(ServerFileListener.class.getName());
	private File fileMonitored;
	
	ServerFileListener(File f) {
		this.fileMonitored = f;
	}
	
	@Override
	public void onModified() {
		logger.info(fileMonitored.getAbsolutePath() + " changed, reloading...");
		JsonServerList newList = JsonServerList.loadFromFile(fileMonitored);
		if (newList == null) return;
		
		UserDataManager.updateServerList(newList);
		
		logger.info(fileMonitored.getAbsolutePath() + " reloading finished");
	}

	@Override
	public File getFile() {
		return fileMonitored;
	}
}
