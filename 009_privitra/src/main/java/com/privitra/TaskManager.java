/*
 * Synchronised access to the shared PeriodTask on which LicenseManager registers its license file
 * monitor.
 */
package com.privitra;

import com.privitra.tools.file.PeriodTask;

import java.util.logging.Logger;

public final class TaskManager
{
	private static final Logger log = Logger.getLogger("Tasks");

	public synchronized static PeriodTask getPeriodTask() {
		return TaskHolder.getTask();
	}
}
