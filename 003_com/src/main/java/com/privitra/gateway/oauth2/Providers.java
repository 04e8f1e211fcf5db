/*
 * Loads the OAuth2 provider list once, in the static initializer, from the JSON file that Config
 * names, and serves it through getInstance and by-name lookup. After a successful load it
 * registers a recurring task that calls clean on every provider to drop expired state keys. If the
 * file is absent or unreadable, instance stays null and getProvider returns null.
 */
package com.privitra.gateway.oauth2;

import com.google.gson.Gson;
import com.privitra.TempFileCleaner;
import com.privitra.gateway.Config;
import com.privitra.tools.file.FileTool;
import com.privitra.tools.file.TaskInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Providers {
	private static transient final Logger logger = Logger.getLogger(Providers.class.getName());
	private static transient Providers instance = null;
	public Provider[] providers;
	static {
		Config config = Config.getInstance();
		String path = config.getOauth2File();
		File file = new File(path);
		if (file.exists()) {
			Gson gson = new Gson();
			try {
				String jsonString = FileTool.toString(file, "utf-8");
				logger.info("Loading OAuth2 providers from " + path);
				instance = gson.fromJson(jsonString, Providers.class);
				
				TempFileCleaner.getCleanupTask().addTask(new TaskInterface() {
					@Override
					public final void execute() {
						// Gson leaves providers null when the JSON has no such array, so the task
						// must check before iterating.
						if (instance.providers != null) {
							for (Provider p : instance.providers) {
								p.clean();
							}
						}
					}
				}, 60 * 3 * 1000);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	public static Providers getInstance() {
		return instance;
	}

	/**
	 * name must be non-null. The first provider with an equal name wins, so later duplicates are
	 * never returned.
	 */
	public static Provider getProvider(String name) {
		if (instance == null || instance.providers == null)
			return null;
		for (Provider s : instance.providers) {
			if (name.equals(s.name)) {
				return s;
			}
		}
		return null;
	}
}
