package com.privitra;

import com.privitra.tools.file.PeriodTask;

/**
 * Options of a data store: whether it is enabled, whether a missing file is created, and the
 * periodic task that watches the file.
 */
public class StorageOptions {
	public boolean enabled = true;
	public boolean create;
	public PeriodTask periodTask;
}
