package com.privitra.tools;

/**
 * Receives the events of a process started by ExeRunner.
 */
public interface Callback {

	void onSucceeded();

	void onFailed(int exitCode);

	void onStdOutput(String line);

	void onErrOutput(String line);
}
