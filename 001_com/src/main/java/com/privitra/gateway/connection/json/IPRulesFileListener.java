/*
 * Reloads zone IP rules when the watched file changes and hands them to UserDataManager. One
 * static instance is kept so savers can reach it and call setIgnorOnce(true) before writing, which
 * makes the next onModified skip reloading their own write.
 */
package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Logger;

public class IPRulesFileListener implements FileChangeListener{
	private static final Logger logger = Logger.getLogger(IPRulesFileListener.class
			.getName());
	private Path fileMonitored;
	private boolean ignorOnce;

	private IPRulesFileListener(Path fileMonitored) {
		this.fileMonitored = fileMonitored;
	}
	@Override
	public void onModified() {
		// The flag is used up by one notification, so it must be set again before each write.
		if (ignorOnce) {
			ignorOnce = false;
			return;
		}
		logger.info(fileMonitored.toString() + " changed, reloading...");
		JsonZoneIPRules rules = JsonZoneIPRules.loadFromFile(fileMonitored);
		// A failed load leaves the rules already in UserDataManager in place.
		if(rules==null){
			return;
		}
		UserDataManager.updateIPRules(rules);
		logger.info(fileMonitored.toString() + " reloading finished");
	}

	@Override
	public Path getFile() {
		return fileMonitored;
	}

	public void setIgnorOnce(boolean ignorOnce) {
		this.ignorOnce = ignorOnce;
	}

	private static IPRulesFileListener instance;

	public static IPRulesFileListener getInstance(Path fileMonitored) {
		if (instance == null || instance.fileMonitored != fileMonitored) {
			instance = new IPRulesFileListener(fileMonitored);
		}
		return instance;
	}

	public static IPRulesFileListener getInstance() {
		return instance;
	}
}
