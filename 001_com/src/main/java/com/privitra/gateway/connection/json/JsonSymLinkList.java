/*
 * Keeps symlink entries in a JSON file named by Config, loading it in initialize and writing it
 * through persistent and save. A list loaded from the file switches to lazy saving, so its changes
 * reach disk from a task on the TempFileCleaner schedule rather than at once. loadFailed blocks
 * writes over a file that exists but could not be read.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.TempFileCleaner;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.FileTool;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

public class JsonSymLinkList extends AbstractSymLinkList {

	public void enableLazySave() {
		if (lazySave == true) {
			return;
		}
		lazySave = true;
		PeriodTask schedule = TempFileCleaner.scheduleCleanup();
		schedule.addTask(new TaskInterface() {
			@Override
			public void execute() {
				try {
					save();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}, 60000);// one min
	}

	/**
	 * Static so the SymlinkFileListener monitor is added once per process, even when save calls
	 * initialize again.
	 */
	private transient static boolean monitoring = false;

	private transient boolean loadFailed;

	public static AbstractSymLinkList initialize() {

		JsonSymLinkList jsonSymLinkList = null;
		Path symlinkFile;

		try {
			symlinkFile = HtmlToRtf.resolvePath(Config.getInstance().getSymlinkFile());

			boolean exists = Files.exists(symlinkFile);
			if (exists) {
				logger.info("***" + symlinkFile.toString() + " exists");

				jsonSymLinkList = loadFromFile(symlinkFile);
				// The file is read a second time here only to log its text.
				InputStream inputStream = Files.newInputStream(symlinkFile);
				String json = FileTool.toString(inputStream, JSONFile.UTF_8);
				logger.info(json);
				if (!monitoring) {
					monitoring = true;
					PeriodTask schedule = TempFileCleaner.scheduleCleanup();
					schedule.addTask(new FileMonitorTask(SymlinkFileListener
							.getInstance(symlinkFile)));
					if(!schedule.isAlive()){
						schedule.start();
					}
				}

				if (jsonSymLinkList != null) {
					// Only a list read from the file turns on lazy saving; the empty list built
					// below saves on each persistent call.
					jsonSymLinkList.enableLazySave();
				}
			}

			if (jsonSymLinkList == null) {// empty symlist
				jsonSymLinkList = new JsonSymLinkList();
				// An existing file with bytes but no parsed list means later saves must throw
				// rather than replace it.
				jsonSymLinkList.loadFailed = exists && symlinkFile.toFile().length() > 0;
				jsonSymLinkList.delSymlinkServer = Config.getInstance()
						.isDelSymlinkServer();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, Config.getInstance().getSymlinkFile(), e);
			// Any failure, including an unresolvable path, gives null rather than an empty list.
			return null;
		}
		return jsonSymLinkList;
	}

	protected static JsonSymLinkList loadFromFile(Path fullPath) {
		JsonSymLinkList jsonConfig = null;
		Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping()
				.setDateFormat("yyyy-MM-dd HH:mm z").create();
		try {
			jsonConfig = JSONFile.load(fullPath, JsonSymLinkList.class, gson,
					Config.getInstance().isDataEncrypted());
			{// monitor fileChanged
				// delSymlinkServer is taken from Config and overrides whatever the file held.
				jsonConfig.delSymlinkServer = Config.getInstance()
						.isDelSymlinkServer();
				jsonConfig.cleanExpiredRefs();

			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return jsonConfig;
	}

	@Override
	public boolean persistent() throws IOException {

		changed = true;

		if (lazySave) {
			return true;
		}
		return save();
	}

	/**
	 * cleanExpiredRefs runs on each call, ahead of the changed check, so it also runs on lazy
	 * ticks that write nothing.
	 */
	private boolean save() throws IOException {
		cleanExpiredRefs();
		if (!changed) {
			return true;
		}
		if (loadFailed) {
			throw new IOException("Symlink file could not be loaded, not overwritten: " + Config.getInstance().getSymlinkFile());
		}
		Gson gson;
		gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting()
				.setDateFormat("yyyy-MM-dd HH:mm z").create();

		// The date format matches the one loadFromFile reads with, so dates round-trip.
		String json = gson.toJson(this, JsonSymLinkList.class);
		Path fullPath = HtmlToRtf.resolvePath(Config.getInstance().getSymlinkFile());

		SymlinkFileListener listener = SymlinkFileListener.getInstance();
		if (listener != null) {// 忽略监听
			listener.setIgnorOnce(true);
		}
		JSONFile.save(fullPath, json, Config.getInstance().isDataEncrypted());
		Config instance = Config.getInstance();
		// A first save records the path in Config, saves Config, and rebuilds the list through
		// initialize.
		if (!instance.hasSymlinkFile()) {// 没有则更新内存
			instance.setSymlinkFile(fullPath.toString());
			instance.saveToFile();// for next startup
			UserDataManager.updateSymlinkList(initialize());
		}
		changed = false;

		return true;
	}
}
