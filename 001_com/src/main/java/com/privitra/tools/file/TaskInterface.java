package com.privitra.tools.file;

/**
 * A piece of work that a PeriodTask runs again and again.
 */
public interface TaskInterface {

	void execute();
}
