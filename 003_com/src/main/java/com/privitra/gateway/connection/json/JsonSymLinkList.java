/*
 * Holds the symlink list saved as JSON at Config's symlink path, read and written through JSONFile
 * with a fixed date format. Expired references are removed by cleanExpiredRefs both after a load
 * and before each save. initialize loads the file, sets up one monitor per process that hands
 * reloaded lists to UserDataManager, and falls back to an empty list. persistent marks the list
 * changed and either saves at once or, after enableLazySave, leaves the write to the periodic
 * cleanup task.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.TempFileCleaner;
import com.privitra.tools.file.FileChangeListener;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonSymLinkList extends AbstractSymLinkList {
	private final static transient Logger logger = Logger.getLogger(JsonSymLinkList.class.getName());
	private transient String jsonString; // cache gson string
	/**
	 * Static, so the first initialize call that finds the file sets up the only monitor, and later
	 * calls skip it.
	 */
	private static transient boolean monitoring;
	private transient boolean lazySave;
	private transient boolean changed;
	
	public void enableLazySave(){
		// Idempotent: a second call does not register another periodic save.
		if ( lazySave ) return;
		lazySave = true;
		PeriodTask task = TempFileCleaner.getCleanupTask();
		task.addTask(new TaskInterface(){
			@Override
			public void execute() {
				try {
					save();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		});
	}
	
	public static AbstractSymLinkList initialize() {
		final File file = new File(Config.getInstance().getSymlinkFile());
		JsonSymLinkList list = null;
		if (file.exists()) {
			list = loadFromFile(file);
			if (!monitoring ) {
				monitoring = true;
				PeriodTask task = TempFileCleaner.getCleanupTask();

				FileMonitorTask fileMonitorTask = new FileMonitorTask(new FileChangeListener() {
					@Override
					public void onModified() {
						logger.info(file.getAbsolutePath() + " changed, reloading...");
						JsonSymLinkList newList = loadFromFile(file);
						// A reload that failed leaves the current list in UserDataManager in
						// place.
						if (newList == null) return;
						UserDataManager.updateSymlinkList(newList);
						logger.info(file.getAbsolutePath() + " reloading finished");
					}

					@Override
					public File getFile() {
						return file;
					}
				});
				task.addTask(fileMonitorTask);

				if (!task.isAlive()) task.start();
			}
		}
		// Used when the file is missing or could not be loaded.
		if (list == null) {
			list = new JsonSymLinkList();
			Gson gson = new Gson();
			list.jsonString = gson.toJson(list, JsonSymLinkList.class);
		}
		return list;
	}


	public static JsonSymLinkList loadFromFile(File file) {
		JsonSymLinkList list = null;
		// The pattern must match the one used in save, or dates written there could not be read
		// back. It keeps minutes and zone only, so any seconds are dropped after a save and
		// reload.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm z").create();
		try {
			list = JSONFile.load(file, JsonSymLinkList.class, gson, Config.getInstance().isDataEncrypted());
			// A null result from Gson for an empty file throws here and is logged by the catch, so
			// the method returns null.
			list.cleanExpiredRefs();
			list.jsonString = gson.toJson(list, JsonSymLinkList.class);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return list;
	}

	@Override
	public boolean persistent() throws IOException {
		changed = true;
		if (lazySave) return true;
		return save();
	}
	
	private boolean save() throws IOException {
		if (!changed) return true;
		
		// clean expired refs
		cleanExpiredRefs();
		Gson gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm z").create();
		String json = gson.toJson(this, JsonSymLinkList.class);
		File file = new File(Config.getInstance().getSymlinkFile());
		JSONFile.save(file, json, Config.getInstance().isDataEncrypted());
		
		// write symlink file info to config
		if(!Config.getInstance().hasSymlinkFile()){
			Config.getInstance().setSymlinkFile(file.getAbsolutePath());
			Config.getInstance().saveToFile();
			
			UserDataManager.updateSymlinkList(initialize());
		}
		
		// Left set if the write threw, so the lazy task tries again on its next run.
		changed = false;
		return true;
	}
	
	
}
