/*
 * Gives the watched file path and is notified when FileMonitorTask detects a change.
 */
package com.privitra.tools.file;

import java.nio.file.Path;

public interface FileChangeListener {

  public void onModified();

  public Path getFile();

}
