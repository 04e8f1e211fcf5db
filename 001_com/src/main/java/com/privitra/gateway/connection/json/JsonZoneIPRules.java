/*
 * Reads and writes the zone IP rules kept in the file named by Config's IP table setting.
 * initialize loads the file when it exists and adds an anonymous monitor that reloads it into
 * UserDataManager on each change. save writes the rules back and, on a first save, records the
 * path and runs initialize again.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.TempFileCleaner;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.ZoneIPRule;
import com.privitra.tools.file.FileChangeListener;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonZoneIPRules extends ZoneIPRule {
	private static final transient Logger logger = Logger
			.getLogger(JsonZoneIPRules.class.getName());
	JsonZoneIPRules() {

	}

	static JsonZoneIPRules loadFromFile(final Path fullPath) {
		JsonZoneIPRules jsonConfig = null;
		Gson gson;
		GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
		gson = builder.create();

		try {
			jsonConfig = JSONFile.load(fullPath, JsonZoneIPRules.class, gson,
					Config.getInstance().isDataEncrypted());
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return jsonConfig;
	}

	/**
	 * Returns null both when the file does not exist and when its path cannot be resolved.
	 */
	public static JsonZoneIPRules initialize() {

		JsonZoneIPRules jsonZoneIPRules = null;
		Path table;
		String ipTable = Config.getInstance().getIPTable();
		try {
			table = HtmlToRtf.resolvePath(ipTable);
			boolean exists = Files.exists(table);
			if (exists) {
				final Path path = table;
				jsonZoneIPRules = loadFromFile(path);
				final PeriodTask schedule = TempFileCleaner.scheduleCleanup();
				schedule.addTask(new FileMonitorTask(new FileChangeListener() {

					@Override
					public final void onModified() {
						// This listener reloads on every change and passes the load result to
						// updateIPRules as it is, null included.
						UserDataManager.updateIPRules(loadFromFile(path));
					}

					@Override
					public final Path getFile() {
						return path;
					}

				}));
				if (!schedule.isAlive()) {
					schedule.start();
				}

			}
		} catch (IllegalArgumentException | IOException e) {
			logger.log(Level.SEVERE, ipTable, e);
			return null;
		}
		return jsonZoneIPRules;
	}

	boolean save() throws IOException {
		// Nothing is written when there are no rules and no table is configured. With a table
		// configured, an empty rule set is still written so the file matches memory.
		if ((zoneRules == null || zoneRules.size() == 0)
				&& !Config.getInstance().hasIPTables()) {
			return true;
		}
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		builder.setPrettyPrinting();
		Gson gson = builder.create();
		String json = gson.toJson(this, JsonZoneIPRules.class);
		Path fullPath = HtmlToRtf.resolvePath(Config.getInstance().getIPTable());

		// The skip flag applies only when an IPRulesFileListener instance already exists.
		IPRulesFileListener listener = IPRulesFileListener.getInstance();
		if (listener != null) {// 忽略监听
			listener.setIgnorOnce(true);
		}
		JSONFile.save(fullPath, json, Config.getInstance().isDataEncrypted());
		// The first save sets the table path in Config and saves Config, then initialize loads the
		// new file and monitors it.
		if (!Config.getInstance().hasIPTables()) {// 没有则更新内存
			Config.getInstance().setIPTables(fullPath.toString());
			Config.getInstance().saveToFile();// for next startup
			UserDataManager.updateIPRules(initialize());
		}
		return true;
	}
}
