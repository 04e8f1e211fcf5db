package com.privitra;

import com.privitra.tools.file.PeriodTask;

/**
 * Holds the gateway's one periodic task thread (cleanup, file monitors), started on first use.
 */
final class TaskHolder {

	private static PeriodTask task;

	private TaskHolder() {
	}

	static synchronized PeriodTask getTask() {
		if (task == null) {
			task = new PeriodTask("Tasks");
			task.start();
		}
		return task;
	}
}
