/*
 * Deletes stale files from two configured directories: the temp HTML directory, governed by a
 * keep-days setting, and the disposable web directory, after twenty minutes. scheduleCleanup
 * registers this as an hourly job on the shared PeriodTask, on its first call only, and runs one
 * pass right away; starting the task is left to the caller.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TempFileCleaner {

	private static boolean started = false;

	private static Logger logger = Logger.getLogger("Tasks");

	private static void deleteOldFiles(final Path dir, final long passedTime) {
		if (dir == null || !Files.exists(dir)) {
			return;
		}
		// Only regular files whose modification time is older than the given age are deleted; a
		// failure on one file is logged and the loop moves on.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir);) {
			Iterator<Path> it = stream.iterator();
			final long now = System.currentTimeMillis();
			while (it.hasNext()) {
				Path file = it.next();
				if (!Files.isRegularFile(file)) {
					continue;
				}
				try {
					if (now - Files.getLastModifiedTime(file).toMillis() > passedTime) {
						Files.delete(file);
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private final static void cleanTempFiles() {
		Path tempHtml = Config.getInstance().getTempHtmlDir();
		// Days are converted to milliseconds in long arithmetic, e.g. 2 days gives 172,800,000; a
		// zero or negative keep-days setting skips this directory.
		long timeout = Config.getInstance().getKeepDays() * 24L * 3600 * 1000;
		if (timeout > 0) {
			deleteOldFiles(tempHtml, timeout);
		}
		// XXX Keep files 20 minutes
		deleteOldFiles(Config.getInstance().getWWWDisposable(), 1000 * 60 * 20);

	}

	public synchronized static PeriodTask scheduleCleanup() {
		PeriodTask task = TaskHolder.getTask();
		if (started == false) {
			started = true;
			// clean every hour
			task.addTask(new TaskInterface() {
				@Override
				public final void execute() {
					cleanTempFiles();
				}
			}, 3600 * 1000);
			cleanTempFiles();
		}
		return task;
	}
}
