/*
 * Keeps one shared periodic task that deletes old files from the temp HTML directory. The cleanup
 * runs once when the task is created and is then registered with a one-hour period.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.File;

public final class TempFileCleaner {
	private static PeriodTask cleanupTask = null;

	private static void deleteOldTempFiles() {
		final File tempDir = Config.getInstance().getTempHtmlDir();
		if (!tempDir.exists())
			return;

		final File[] files = tempDir.listFiles();
		if (files != null) {
			final long now = System.currentTimeMillis();
			final long keepMillis = Config.getInstance().getKeepDays() * 86400000L;
			// keepDays below 1 gives Long.MAX_VALUE, so nothing is deleted; a value of 2 gives
			// 172,800,000 ms.
			final long lastModifiedMax = keepMillis < 1 ? Long.MAX_VALUE : keepMillis;
			for (final File f : files) {
				if (f.isFile() && (now - f.lastModified() > lastModifiedMax)) {
					f.setReadable(true);
					f.setWritable(true);
					f.delete();
				}
			}
		}
	}

	/**
	 * The method is synchronized, so only one task is created; callers start it.
	 */
	public final synchronized static PeriodTask getCleanupTask() {
		if (cleanupTask == null) {
			cleanupTask = new PeriodTask("Task");

			cleanupTask.addTask(new TaskInterface() {
				@Override
				public final void execute() {
					deleteOldTempFiles();
				}
			}, 3600 * 1000); /* one hour */

			TempFileCleaner.deleteOldTempFiles();
		}

		return cleanupTask;
	}
}
