/*
 * Keeps the IP allow rules read from the JSON file that Config names, and keeps them current while
 * the gateway runs. A missing file is created empty and yields an instance with no rules. A
 * monitor added to the TempFileCleaner.scheduleCleanup task reloads the file when it changes and
 * swaps the new rules into the instance that initialize returned. isIPAllowed lets an address
 * through when no rules array is set, or when any rule allows it.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.IPRules;
import com.privitra.TempFileCleaner;
import com.privitra.tools.file.FileChangeListener;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.logging.Logger;

public class JsonIPRules extends IPRules {
	private static final Logger logger = Logger.getLogger(JsonIPRules.class.getName());

	public static JsonIPRules initialize() {
		String filePath = Config.getInstance().getIPTable();
		final JsonIPRules rules;
		File file = new File(filePath);
		boolean exist = file.exists();
		if(exist) {
			rules = loadFromFile(file);
		} else {
			try {
				file.createNewFile();
			} catch ( final IOException e ) {
				// ignore;
			}
			rules = new JsonIPRules();
		}
		
		final File fileMonitored = file;
		PeriodTask task = TempFileCleaner.scheduleCleanup();
		
		// The listener writes into the same rules object that initialize returns, so callers that
		// hold it see reloaded rules without getting a new reference.
		FileMonitorTask fileMonitorTask = new FileMonitorTask(new FileChangeListener() {
			@Override
			public void onModified() {
				JsonIPRules loaded = loadFromFile(fileMonitored);
				// loadFromFile returns null only when the file can no longer be opened, and then
				// the previous rules stay in force.
				if (loaded != null)
					rules.rules = loaded.rules;
			}

			@Override
			public Path getFile() {
				return fileMonitored.toPath();
			}
		});
		task.addTask(fileMonitorTask);
		
		if (!task.isAlive())
			task.start();
		
		return rules;
	}

	private JsonIPRules() {
		super();
	}

	@Override
	public boolean isIPAllowed(String ip) {
		// A null rules array means no filtering, so every address is allowed.
		if (rules == null) return true;

		for (int i = 0; i < rules.length; i++) {
			if (rules[i].isIPAllowed(ip)) {
				return true; // ip allowed
			}
		}
		return false;
	}

	private static JsonIPRules loadFromFile(File file) {
		JsonIPRules enc = null;
		Gson gson = new Gson();

		try {
			Scanner s = new Scanner(file,"utf-8");
			StringBuilder buffer = new StringBuilder();
			// Lines are joined with no separator, which keeps JSON intact because line breaks
			// inside JSON are only whitespace.
			while (s.hasNext()) {
				String line = s.nextLine();
				buffer.append(line);
			}
			String jsonStr = buffer.toString();

			logger.info(jsonStr);

			enc = gson.fromJson(jsonStr, JsonIPRules.class);
			// Gson returns null for empty text, so an empty file gives an instance with no rules,
			// not null.
			if (enc == null)
				enc = new JsonIPRules();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return enc;
	}
}
